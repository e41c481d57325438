// Gallery screen (GalleryActivity through GalleryScriptProxy): pages through the images of a drive
// file (a zip of images with an optional catalog.json of titles). The screen does the paging; the
// script keeps no state of its own. Proxy properties: DocumentId, CustomerId, VisitId, TaskId,
// Config (the opening card's config), ReadOnly.
function init(state) {
}
