// Visit list (VisitActivity and the questionnaires tab through VisitScriptProxy): the customer's
// workflows, each with the customer's visits of it and a row that starts a new one.
// Proxy properties used: EmployeeId, CustomerId (0 for questionnaires), DocumentTypeId.
var VisitAdapter = Packages.com.galdetro.ffm.adapters.VisitAdapter;

var config = {};

var WORKFLOWS = "SELECT w.WorkflowID, w.WorkflowName, w.IsRequired FROM Workflows w " +
    "INNER JOIN CustomerWorkflows cw ON cw.WorkflowID = w.WorkflowID " +
    "WHERE cw.EmployeeID = ?1 AND cw.CustomerID = ?2 AND w.IsActive = 1 ORDER BY w.WorkflowOrder";
// A visit's status is the lowest of its documents' (0 without any); a completed visit opens read-only.
var VISITS = "SELECT v.VisitID, v.IsCompleted, strftime('%d.%m %H:%M', v.VisitStartTime, 'unixepoch', 'localtime') AS Time, " +
    "IFNULL(MIN(md.Status), 0) AS Status FROM Visits v LEFT JOIN MobileDocuments md ON md.VisitID = v.VisitID " +
    "WHERE v.EmployeeID = ?1 AND v.CustomerID = ?2 AND v.WorkflowID = ?3 GROUP BY v.VisitID ORDER BY v.VisitStartTime";
// The adapter checks that each document is here, or can be restored from storage.
var DOCUMENTS = "SELECT md.MobileID AS DocumentId, EXISTS(SELECT 1 FROM DocumentStorage ds WHERE ds.MobileID = md.MobileID) AS InStorage " +
    "FROM MobileDocuments md WHERE md.VisitID = ?";

function visits() {
    var list = [];
    var workflows = Database.query(WORKFLOWS, EmployeeId, CustomerId);
    for (var i = 0; i < workflows.length; i++) {
        var w = workflows[i];
        var rows = Database.query(VISITS, EmployeeId, CustomerId, w.WorkflowID);
        for (var j = 0; j < rows.length; j++) {
            var v = rows[j];
            list.push({Type: 1, VisitID: v.VisitID, WorkflowID: w.WorkflowID, Status: v.Status, Lock: v.IsCompleted == 1,
                Required: false, Name: w.WorkflowName, Time: v.Time,
                Documents: JSON.stringify(Database.query(DOCUMENTS, v.VisitID))});
        }
        list.push({Type: 0, WorkflowID: w.WorkflowID, Status: 0, Lock: false, Required: w.IsRequired == 1,
            Name: w.WorkflowName, Time: "New"});
    }
    return list;
}

function load(config) {
    return visits();
}

function reload() {
    return visits();
}

function render(list) {
    var customer = Database.one("SELECT CustomerName FROM Customers WHERE CustomerID = ?", CustomerId);
    if (customer != null)
        activity.setTitle(customer.CustomerName);
    activity.visits.setAdapter(new VisitAdapter(list));
}

function applyItemData(item, view) {
    view.findViewByName("name").setText(item.Name);
    view.findViewByName("time").setText(item.Time || "");
}
