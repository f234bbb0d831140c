<html><head><title>Privacy</title></head><body><h1>Privacy policy</h1><p>The app keeps your downloads and settings on this device only.</p></body></html>
