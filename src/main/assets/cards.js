// Visit cards (CardActivity through CardScriptProxy): the cards of the visit's workflow
// (Workflows.WorkflowJson). Each card keeps its documents in MobileDocuments under the visit and its
// CardID. "document" is the visit's own document (type DocumentTypeId): Close once the visit is
// closed, metadata.start/startDate since it started.
// Proxy properties used: EmployeeId, CustomerId, DocumentTypeId, VisitId, WorkflowId, ReadOnly.
var Location = Packages.android.location.Location;
var View = Packages.android.view.View;
var Preferences = Packages.com.galdetro.ffm.common.Preferences;
var R = Packages.com.galdetro.ffm.R;

var config = {};
var document;
var cards;

function load(state) {
    // A visit started here gets its row (the screen made up its id) and its document.
    Database.exec("INSERT OR IGNORE INTO Visits (VisitID, EmployeeID, CustomerID, WorkflowID, IsCompleted, IsCompleteRequired, " +
        "VisitStartTime, MobileDocumentTypeID) SELECT ?1, ?2, ?3, WorkflowID, 0, IsCompleteRequired, strftime('%s', 'now'), ?4 " +
        "FROM Workflows WHERE WorkflowID = ?5", VisitId, EmployeeId, CustomerId, DocumentTypeId, WorkflowId);
    var visit = Database.one("SELECT MobileID FROM MobileDocuments WHERE VisitID = ? AND PocketDocumentTypeID = ?", VisitId, DocumentTypeId);
    if (visit != null)
        document = Document.open(visit.MobileID);
    else {
        document = Document.create({PocketDocumentTypeID: DocumentTypeId, CustomerID: CustomerId, VisitID: VisitId, Close: false,
            metadata: {start: true, startDate: Database.single("SELECT VisitStartTime FROM Visits WHERE VisitID = ?", VisitId)}});
        if (!ReadOnly)
            document.store(Document.NEW);
    }
    var workflow = Database.one("SELECT WorkflowName, WorkflowJson FROM Workflows WHERE WorkflowID = ?", WorkflowId);
    config.title = workflow.WorkflowName;
    return JSON.parse(workflow.WorkflowJson).Cards;
}

function render(list) {
    cards = list;
    activity.setWorkflowStructure(cards);
}

function dataUpdated() {
}

// Leaving an editable visit closes it once every required card is filled (Completed: 1 Filled,
// 4 a sibling of its "one of" group is filled), or once it is cancelled (2 Block: a cancel reason).
function back() {
    if (!ReadOnly && !document.content.Close && (requiredFilled() || cards.some(function (c) { return c.Completed == 2; }))) {
        document.content.Close = true;
        document.store(Document.NEW);
        Database.exec("UPDATE Visits SET IsCompleted = 1, VisitEndTime = strftime('%s', 'now'), VisitCloseTime = strftime('%s', 'now') " +
            "WHERE VisitID = ?", VisitId);
    }
    return true;
}

function requiredFilled() {
    for (var i = 0; i < cards.length; i++) {
        var c = cards[i];
        if (c.RequiredType && c.CardViewHolder != "GroupViewHolder" && !c.Skip && !c.CardFilled && c.Completed != 1 && c.Completed != 4)
            return false;
    }
    return true;
}

function card(cardId) {
    for (var i = 0; i < cards.length; i++)
        if (cards[i].CardId == cardId)
            return cards[i];
}

// A card's document: its type, customer, visit and card.
function describe(content, cardId) {
    content.PocketDocumentTypeID = card(cardId).DocumentType;
    content.CustomerID = CustomerId;
    content.VisitID = VisitId;
    content.CardID = cardId;
    return content;
}

// Rows of the document lists and the signature card show one line; the location cards hand over
// their timer, which runs by itself.
function applyCardData(holder, data, view) {
    if (typeof view.findViewByName != "function")
        return null;
    view.findViewByName("name").setText(data.name || data.fileDescription || holder.getDescription() || holder.getTitle());
    return null;
}

function saveText(documentId, documentType, cardId, text) {
    var doc = documentId != null ? Document.open(String(documentId)) : Document.create(describe({}, cardId));
    doc.content.text = text;
    doc.store(Document.NEW);
}

// Photos and signatures keep the document id their screen gave the files.
function addImage(cardId, documentId, comment, image) {
    var doc = Document.restore(String(documentId), describe({image: image, comment: comment}, cardId)).setDateTime();
    doc.store(Document.NEW);
    return doc;
}

function addSignature(documentId, cardId, image) {
    var doc = Document.restore(String(documentId), describe({image: image}, cardId)).setDateTime();
    doc.store(Document.NEW);
    return doc;
}

// A drive file the rep opened, kept as read (its TaskID is the file).
function addDrive(documentId, cardId, fileId) {
    var doc = documentId != null ? Document.open(String(documentId)) : Document.create(describe({TaskID: fileId}, cardId));
    doc.store(Document.NEW);
    return doc;
}

// The recognition app's visit: the card's document is made before the app starts (temporary, with
// the error it keeps if the app never answers; its metadata names the visit for the app) and holds
// the app's result once it answers.
function addRecognition(doc, cardId, result, error) {
    if (doc == null)
        doc = Document.create(describe({metadata: {internalVisitId: String(VisitId)}}, cardId));
    put(doc.content, "result", result);
    put(doc.content, "error", error);
    doc.store(result != null ? Document.NEW : Document.TEMP);
    return doc;
}

function removeDocument(documentId) {
    return Document.open(String(documentId)).remove();
}

// Check-in and check-out: the fix is tested against the customer's point (error 1: too coarse,
// 2: out of the customer's area, 3: no fix).
function customerPoint() {
    var c = Database.one("SELECT Latitude, Longitude FROM Customers WHERE CustomerID = ? AND Latitude IS NOT NULL AND Longitude IS NOT NULL", CustomerId);
    if (c == null)
        return null;
    var point = new Location("customer");
    point.setLatitude(c.Latitude);
    point.setLongitude(c.Longitude);
    return point;
}

function testLocation(location, visitParam) {
    var limit = Preferences.Current.getDistanceLimit();
    var point = customerPoint();
    if (location == null)
        return {error: 3};
    if (location.getAccuracy() > limit)
        return {error: 1};
    if (point != null && location.distanceTo(point) > limit)
        return {error: 2};
    return {};
}

// The record of a check-in or check-out: the fix (saved once found, kept as temporary while the
// search runs), a photo instead of it, and the reasons the rep gives (a cancel reason is saved).
function addLocation(doc, location, image, comment, visitParam, cardId, cancelReason, cancelDescription, locationReason, locationDescription, save, card) {
    if (doc == null)
        doc = Document.create({});
    var content = doc.content;
    if (content.metadata == null) {
        describe(content, cardId);
        content.metadata = {hasLocation: false, hasImage: false};
        content.tryCount = 0;
        doc.setDateTime();
    }
    if (location != null) {
        var point = customerPoint();
        content.location = {latitude: location.getLatitude(), longitude: location.getLongitude(), accuracy: location.getAccuracy()};
        if (point != null)
            content.baseLocation = {latitude: point.getLatitude(), longitude: point.getLongitude()};
        content.metadata.hasLocation = true;
        content.metadata.inArea = testLocation(location, visitParam).error == null;
    }
    if (save && image == null)
        content.tryCount++;
    if (image != null) {
        content.image = image;
        content.comment = comment;
        content.metadata.hasImage = true;
    }
    put(content, "cancelReason", cancelReason);
    put(content, "cancelReasonDescription", cancelDescription);
    put(content, "locationReason", locationReason);
    put(content, "locationReasonDescription", locationDescription);
    doc.store(save || cancelReason != null || doc.status >= Document.NEW ? Document.NEW : Document.TEMP);
    return doc;
}

function removeLocation(documentId, coordinates, photo, reason, locationReason, card) {
    var doc = Document.open(String(documentId));
    var content = doc.content;
    if (coordinates) {
        delete content.location;
        content.metadata.hasLocation = false;
    }
    if (photo) {
        delete content.image;
        content.metadata.hasImage = false;
    }
    if (reason)
        delete content.cancelReason;
    if (locationReason)
        delete content.locationReason;
    if (!content.metadata.hasLocation && !content.metadata.hasImage && content.cancelReason == null && content.locationReason == null) {
        doc.remove();
        return null;
    }
    doc.store(Document.NEW);
    return doc;
}

function put(object, key, value) {
    if (value == null)
        delete object[key];
    else
        object[key] = value;
}

// The button that starts the search: "Start" to check in (or "Cancel visit"), "End" to check out,
// "Detect" on a plain location card, while no fix in the customer's area is saved; "Reason" for a
// fix saved away from it.
function manageLocation(holder, doc, locked, card) {
    var done = doc != null && doc.content.metadata.hasLocation && doc.content.metadata.inArea;
    holder.getCmp(R.id.start).setVisibility(!locked && !done && card.VisitParam == 1 ? View.VISIBLE : View.GONE);
    holder.getCmp(R.id.visit_cancel).setVisibility(!locked && !done && card.VisitParam == 1 ? View.VISIBLE : View.GONE);
    holder.getCmp(R.id.end).setVisibility(!locked && !done && card.VisitParam == -1 ? View.VISIBLE : View.GONE);
    holder.getCmp(R.id.detect).setVisibility(!locked && !done && card.VisitParam == 0 ? View.VISIBLE : View.GONE);
    holder.getCmp(R.id.location_reason).setVisibility(!locked && !done && doc != null && doc.content.metadata.hasLocation ? View.VISIBLE : View.GONE);
}
