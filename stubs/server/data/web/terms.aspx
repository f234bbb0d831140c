<html><head><title>Terms of use</title></head><body><h1>Terms of use</h1><p>American Libraries digital edition: the editions are for your own reading.</p></body></html>
