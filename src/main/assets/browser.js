// Browser screen (BrowserActivity through BrowserScriptProxy): an error page, a zipped site of the
// drive or an outside link. The page does the work itself, through the Database and ISM bridges
// the screen adds to its WebView; the script keeps no state of its own.
function init(state) {
}
