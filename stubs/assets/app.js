// Stub origin: stand-in script, referenced by stubs/index.html; tells the shell the page is ready.
if (window.BrainPlanetShell) window.BrainPlanetShell.onReady();
