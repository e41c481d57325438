// Shelf recognition (RecognitionActivity through RecognitionScriptProxy): the scenes of one form
// question, shot in the recognition app, kept in a document of their own (type Config.DocumentType)
// under the form's document, with the absence of assortment: the route's products that no scene's
// report found, each marked when it is out of stock.
// Proxy properties used: DocumentId, CustomerId, VisitId, TaskId, CardId, ParentId, MinimalCount,
// Scene (the question's scene types: SceneTypeCode, SceneTypeName), Config.
// Each scene: SceneID, SceneTypeCode, SceneTypeName, then from the app's result Status,
// Recognition, Photos and Valid; the metadata's errors go back to the question.
var RecognitionAdapter = Packages.com.galdetro.ffm.adapters.RecognitionAdapter;
var Column = Packages.com.galdetro.ffm.widget.Table.Column;
var Type = Packages.com.galdetro.ffm.widget.Table.Column.Type;

var config = {columns: [new Column("ProductName", Type.STATIC, 3, "Product"), new Column("OutOfStock", Type.CHECKBOX, 1, "Out of stock")]};
var document;

// After a recreation the state names the document.
function load(state) {
    var id = state ? state.id : DocumentId;
    document = Document.exists(id) ? Document.open(id) : Document.restore(id, {
        PocketDocumentTypeID: Config.DocumentType, CustomerID: CustomerId, TaskID: TaskId, CardID: CardId,
        VisitID: VisitId, ParentID: ParentId, data: [], absence: [], metadata: {errors: []}
    }).setDateTime();
    return document;
}

function saveState() {
    return {id: document.documentID};
}

function render(doc) {
    activity.recognition.setAdapter(new RecognitionAdapter(document.content.data));
    activity.matrix.setKey("ProductID").setData(document.content.absence);
    activity.matrix.setLoading(false);
}

function store() {
    var count = document.content.data.length;
    document.content.metadata = {errors: count < MinimalCount ? ["Shoot at least " + MinimalCount + " scenes"] : []};
    document.store();
}

function find(id) {
    var data = document.content.data;
    for (var i = 0; i < data.length; i++)
        if (data[i].SceneID == id)
            return i;
    return -1;
}

// Before the app opens: a new scene of the type, or the one shot again.
function prepareScene(id, code) {
    if (find(id) >= 0)
        return;
    var name = code;
    for (var i = 0; i < Scene.length; i++)
        if (Scene[i].SceneTypeCode == code)
            name = Scene[i].SceneTypeName;
    document.content.data.push({SceneID: id, SceneTypeCode: code, SceneTypeName: name});
    store();
}

// The app's answer for the scene; a scene it recognized is valid.
function updateScene(id, result) {
    var scene = document.content.data[find(id)];
    scene.Status = result.status;
    scene.Recognition = result.documentRecognitionStatusCode;
    scene.Photos = result.metaData ? result.metaData.photosCounter : 0;
    scene.Products = found(result.report);
    scene.Valid = result.status == "Success" && (scene.Recognition == "RecognizedOk" || scene.Recognition == "RecognizedWithErrors");
    absence();
    store();
    return scene.Valid;
}

function removeScene(id) {
    var i = find(id);
    if (i >= 0)
        document.content.data.splice(i, 1);
    absence();
    store();
}

// The products of the report's shelves.
function found(report) {
    var ids = [];
    var shelfs = report && report.shelfs ? report.shelfs : [];
    for (var s = 0; s < shelfs.length; s++)
        for (var p = 0; p < shelfs[s].places.length; p++)
            for (var k = 0; k < shelfs[s].places[p].products.length; k++)
                ids.push(shelfs[s].places[p].products[k].clientProductID);
    return ids;
}

// The route's products that no valid scene found, keeping the marks already given.
function absence() {
    var seen = {}, marked = {}, rows = [];
    var data = document.content.data;
    for (var i = 0; i < data.length; i++)
        if (data[i].Valid)
            for (var j = 0; j < data[i].Products.length; j++)
                seen[data[i].Products[j]] = true;
    for (var m = 0; m < document.content.absence.length; m++)
        marked[document.content.absence[m].ProductID] = document.content.absence[m].OutOfStock;
    var products = Database.query("SELECT ProductID, ProductName FROM Products ORDER BY ProductOrder");
    for (var n = 0; n < products.length; n++)
        if (!seen[products[n].ProductID])
            rows.push({ProductID: products[n].ProductID, ProductName: products[n].ProductName, OutOfStock: marked[products[n].ProductID] == true});
    document.content.absence = rows;
    activity.matrix.setData(rows);
}

function gridUpdated() {
    store();
    activity.updateTotals();
}

function longClick(table, row) {
}

// Sent to the app with the scene.
function getCustomField(id) {
    return {CustomerId: CustomerId};
}

// Scenes still without a valid result, and products not yet marked.
function updateTotals() {
    var scenes = 0, products = 0;
    for (var i = 0; i < document.content.data.length; i++)
        if (!document.content.data[i].Valid)
            scenes++;
    for (var j = 0; j < document.content.absence.length; j++)
        if (!document.content.absence[j].OutOfStock)
            products++;
    return {sceneBadge: scenes, matrixBadge: products};
}

function applyItemData(item, view) {
    view.findViewByName("name").setText(item.SceneTypeName);
    view.findViewByName("status").setText(item.Recognition ? item.Recognition + ", photos: " + item.Photos : "Waiting for the recognition app");
}
