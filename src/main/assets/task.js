// Document form (TaskActivity through TaskScriptProxy): the task's questions, built with Preference
// into the screen; the answers live in the document's content (setData), which Save stores.
// Proxy properties used: EmployeeId, CustomerId, DocumentId, VisitId, ParentId, TaskId, ReadOnly,
// Config (Title, DocumentType, CardId). A form opened from a link question (ParentId set) is its sub-form.
// Kept flat: the app parses scripts on a thread with a small stack.
var AlertDialogBuilder = Packages.com.galdetro.ffm.scriptable.AlertDialogBuilder;

var config = {menu: ["Clear answers"]};
var document;
var scope = this;

// A sub-form's document takes no TaskID nor CardID, so that only the form's own document is the task's;
// the DocumentId a sub-form gets with its parent's extras is the parent's.
function load(state) {
    document = state ? Document.restore(state.id, state.content) : DocumentId && !ParentId ? Document.open(DocumentId) : Document.create({
        PocketDocumentTypeID: Config.DocumentType, CustomerID: CustomerId, TaskID: ParentId ? null : TaskId,
        VisitID: VisitId, ParentID: ParentId, CardID: ParentId ? null : Config.CardId || null
    });
    return document;
}

// Kept when the screen is recreated: the document's id and the answers given so far.
function saveState() {
    return {id: document.documentID, content: document.content};
}

function render(doc, screen) {
    // Composite items start from their structure: a text item (property 1, type 1), a list and a file.
    if (!ParentId && !doc.content.stand) {
        doc.content.stand = {TaksItemName: "Promo stand", TaskItemColor: "#FFF9C4", TaskItemProperty: 1, TaskItemTypeID: 1, Precision: null, Value: ""};
        doc.content.brands = {TaksItemName: "Brands on the stand", TaskItemColor: "#C8E6C9", TasksListStringItems: []};
        doc.content.standPhoto = {TaksItemName: "Stand photo", TaskItemColor: "#BBDEFB", FileID: null, Value: null};
    }
    setData(doc.content);
    Preference.init(activity, screen, ParentId ? contact : questions, ReadOnly, function () {}, false);
}

// The script's menu item asks first, then empties the customer's answers.
function menuClick(item) {
    if (String(item.getTitle()) != "Clear answers")
        return false;
    activity.showDialog(new AlertDialogBuilder(activity)
        .setMessage("Clear the customer's answers?")
        .setPositiveButton("Clear", function () { Preference.findByKey("customer").clear(); })
        .setNegativeButton("Cancel", null));
    return true;
}

// One question: the class under androidx.preference, its key and title, and its own settings.
function q(type, key, title, set) {
    return new Preference(type, function (p) {
        p.setKey(key);
        p.setTitle(title);
        if (set)
            set(p);
    }, null);
}

function group(key, title, children) {
    return new Preference("PreferenceCategoryFix", function (p) {
        p.setKey(key);
        p.setTitle(title);
    }, children);
}

function questions() {
    return [
        group("customer", "Customer", customer()),
        group("place", "Place", place()),
        group("media", "Photos and files", media()),
        group("more", "More", more())
    ];
}

function customer() {
    return [
        q("EditTextPreferenceFix", "name", "Name", required),
        q("EditTextPreferenceFix", "phone", "Phone", phone),
        q("EditTextPreferenceFix", "checkouts", "Checkouts", checkouts),
        q("CheckBoxPreferenceFix", "parking", "Parking", yesNo),
        q("SwitchPreferenceFix", "sunday", "Open on Sunday", openClosed),
        q("ListPreferenceFix", "format", "Format", format),
        q("ListStatePreference", "segment", "Segment", segment),
        q("MultiSelectListPreferenceFix", "services", "Services", services),
        q("DateTimePreference", "opened", "Opened on", date),
        q("DateTimePreference", "opens", "Opens at", time),
        q("DateTimePreference", "visit", "Next visit", dateTime),
        q("DateRangePreference", "holidays", "Closed for holidays")
    ];
}

// A question's own check runs with its Preference as "this".
function required(p) {
    p.setValidateFunction(function () { return this.hasValue(); });
}

function phone(p) {
    p.setRegExp("\\+?[0-9]{7,15}");
}

function checkouts(p) {
    p.setPrecision(0);
    p.setMinValue("1");
    p.setMaxValue("20");
}

function yesNo(p) {
    p.setSummaryOn("Yes");
    p.setSummaryOff("No");
}

function openClosed(p) {
    p.setSummaryOn("Open");
    p.setSummaryOff("Closed");
}

function format(p) {
    p.setEntries(["Shop", "Kiosk", "Market"]);
    p.setEntryValues(["shop", "kiosk", "market"]);
}

// Its answer is an object: {id, name, score}.
function segment(p) {
    p.setEntries(["Premium", "Mass"]);
    p.setEntryValues(["1", "2"]);
    p.setEntryScores([10, 5]);
}

function services(p) {
    p.setEntries(["Delivery", "Credit", "Returns"]);
    p.setEntryValues(["d", "c", "r"]);
}

function date(p) {
    p.setMode(1);
}

function time(p) {
    p.setMode(2);
}

function dateTime(p) {
    p.setMode(3);
}

// Choices read from the route's data; the outlets follow the chosen legal entity.
function place() {
    return [
        q("ListPreferenceFix", "legal", "Legal entity", legal),
        q("ListPreferenceFix", "outlet", "Outlet", outlet),
        q("MultiSelectListStatePreference", "payments", "Payments", payments)
    ];
}

function legal(p) {
    p.setDataSource("SELECT LegalEntityID, LegalEntityName FROM LegalEntities ORDER BY LegalEntityName");
}

function outlet(p) {
    p.setDataSource("SELECT CustomerID, CustomerName FROM Customers WHERE LegalEntityID = {legal} ORDER BY CustomerName");
}

function payments(p) {
    p.setDataSource("SELECT Id, Value FROM Dictionary WHERE DictionaryType = 'PayType' ORDER BY ItemOrder");
}

// Answers given on other screens.
function media() {
    return [
        q("PhotoPreference", "front", "Shop front"),
        q("ZXingPreference", "barcode", "Barcode"),
        q("SignaturePreference", "signature", "Signature"),
        q("PhotoListPreference", "shelf", "Shelf photos", shelf),
        q("RecognitionPreference", "recognition", "Shelf recognition"),
        q("StandardRecognitionPreference", "planogram", "Planogram check", planogram),
        q("MapPreference", "location", "Location"),
        q("FilePreference", "catalog", "Catalog", catalog)
    ];
}

// At most three shelf photos.
function shelf(p) {
    p.setMaximumCount(3);
}

// Scenes shot in the recognition app of camera type 1, with the absence of assortment.
function planogram(p) {
    p.setCamera(1);
    p.setAbsenceReasonMode(1);
    p.setViewExternalReport(2);
    p.setScene([{SceneTypeCode: "shelf", SceneTypeName: "Main shelf"}]);
}

// The drive file "Shelf photos".
function catalog(p) {
    p.setFileID(3);
}

function more() {
    return [
        q("EditPreference", "stand", "Promo stand", stand),
        q("EditPreference", "brands", "Brands on the stand", brands),
        q("EditPreference", "standPhoto", "Stand photo", standPhoto),
        q("LinkUrlPreference", "contact", "Contact person", link),
        q("ScriptPreference", "staff", "Cashiers needed", staff),
        q("ScriptPreference", "delivery", "Delivery day", delivery),
        q("CustomPreference", "code", "Customer code", code)
    ];
}

function stand(p) {
    p.setType("EditTextPreference");
}

function brands(p) {
    p.setType("ListPreference");
}

function standPhoto(p) {
    p.setType("FilePreference");
}

// Opens this form again as the sub-form (see contact).
function link(p) {
    p.setUrl("ism://com.galdetro.ffm.TaskActivity/contact");
    p.setSummaryOn("Filled");
}

// Worked out from the checkouts answer, again whenever it changes.
function staff(p) {
    p.setFunction(cashiers, scope);
    p.setDependency(["checkouts"]);
}

function cashiers() {
    var checkouts = Preference.findByKey("checkouts");
    return checkouts.hasValue() ? String(parseInt(checkouts.getValue()) * 2) : null;
}

// Picked in the date picker the script opens.
function delivery(p) {
    p.setClickFunction(function () {
        Picker.open({context: activity, title: "Delivery day", callback: function (day) { p.setValue(day); }});
    }, scope);
}

function code(p) {
    p.setSummary(Database.single("SELECT CustomerCode FROM Customers WHERE CustomerID = ?", CustomerId));
}

// The sub-form of a link question.
function contact() {
    return [q("EditTextPreferenceFix", "person", "Contact person", required)];
}
