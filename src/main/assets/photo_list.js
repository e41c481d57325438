// Photo list (PhotoListActivity through PhotoListScriptProxy): the photos or barcodes of one form
// question, kept in a document of their own (type Config.DocumentType) under the form's document.
// Proxy properties used: DocumentId, CustomerId, VisitId, TaskId, CardId, ParentId, MinimalCount,
// Config. Each item: id, photo (base64 thumbnail), comment, barcode, barcodeBox, source; the
// metadata's errors go back to the question.
var PhotoListAdapter = Packages.com.galdetro.ffm.adapters.PhotoListAdapter;
var config = {};
var document;

// After a recreation the state names the document.
function load(state) {
    var id = state ? state.id : DocumentId;
    document = Document.exists(id) ? Document.open(id) : Document.restore(id, {
        PocketDocumentTypeID: Config.DocumentType, CustomerID: CustomerId, TaskID: TaskId, CardID: CardId,
        VisitID: VisitId, ParentID: ParentId, data: [], metadata: {errors: []}
    }).setDateTime();
    return document;
}

function saveState() {
    return {id: document.documentID};
}

// Also called with null when the screen switches between grid and list.
function render(module) {
    activity.photo_list.setAdapter(new PhotoListAdapter(document.content.data, activity.photo_list.getLayoutManager()));
}

function store() {
    var count = document.content.data.length;
    document.content.metadata = {errors: count < MinimalCount ? ["Take at least " + MinimalCount + " photos"] : []};
    document.store();
}

function find(id) {
    var data = document.content.data;
    for (var i = 0; i < data.length; i++)
        if (data[i].id == id)
            return i;
    return -1;
}

// A new item, or a retaken one in place of the item with the same id.
function addImage(id, photo, comment, barcode, box, source) {
    var item = {id: id, photo: photo, comment: comment, barcode: barcode, source: source};
    if (box != null)
        item.barcodeBox = {left: box.left, top: box.top, right: box.right, bottom: box.bottom};
    var i = find(id);
    if (i < 0)
        document.content.data.push(item);
    else
        document.content.data[i] = item;
    store();
    return item;
}

function removeImage(id) {
    document.content.data.splice(find(id), 1);
    store();
}

function getBarcodeDescription(item) {
    return item.barcode || null;
}

// Every barcode is taken.
function validate(barcode) {
    return null;
}

function applyItemData(item, view) {
    view.findViewByName("barcode").setText(item.barcode || "");
    view.findViewByName("comment").setText(item.comment || "");
}
