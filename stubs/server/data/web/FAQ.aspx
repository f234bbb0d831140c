<html><head><title>FAQ</title></head><body><h1>Frequently asked questions</h1><p>Tap a cover to read an edition; tap Download to read it offline.</p></body></html>
