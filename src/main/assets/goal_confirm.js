// Goal confirmations (GridActivity through GridScriptProxy): one goal opened from the goal list (PrefilledData
// names its GoalConfirmID), or, from the feedback item, the rep's goal confirmations (of the customer, when one
// is given). The rep ticks the goals reached; back keeps each newly ticked goal as a goal document (type 23,
// TaskID the GoalConfirmID) and marks it processed.
// Proxy properties used: PrefilledData, EmployeeId, CustomerId, ReadOnly.
var Column = Packages.com.galdetro.ffm.widget.Table.Column;

var config = {
    showKeyboard: false,
    useSearch: false,
    columns: [
        new Column("Goal", Column.Type.STATIC, 4, "Goal"),
        new Column("GoalDate", Column.Type.STATIC, 2, "Date"),
        new Column("Confirmed", Column.Type.CHECKBOX, 1, "Done")
    ]
};

var GOALS = "SELECT gc.GoalConfirmID, gc.CustomerID, gc.VisitID, gc.GoalDate, 'Goal ' || gc.GoalID || ', ' || IFNULL(c.CustomerName, '') AS Goal, " +
    "gc.IsProcessed AS Confirmed FROM GoalConfirm gc LEFT JOIN Customers c ON c.CustomerID = gc.CustomerID ";

var rows;

function load(state, grid) {
    if (PrefilledData != null)
        rows = Database.query(GOALS + "WHERE gc.GoalConfirmID = ?", JSON.parse(PrefilledData).GoalConfirmID);
    else if (CustomerId != null)
        rows = Database.query(GOALS + "WHERE gc.EmployeeID = ? AND gc.CustomerID = ?", EmployeeId, CustomerId);
    else
        rows = Database.query(GOALS + "WHERE gc.EmployeeID = ?", EmployeeId);
    for (var i = 0; i < rows.length; i++)
        rows[i].Confirmed = rows[i].Confirmed == 1;
}

function render(state, grid) {
    activity.dataTable.setKey("GoalConfirmID");
    activity.dataTable.setReadOnly(ReadOnly);
    activity.dataTable.setData(rows);
    activity.dataTable.setLoading(false);
}

function gridUpdated() {
}

function selectionChange(row, column, cell, oldRow, oldCell) {
    return true;
}

function validateInput(value, cell, limit) {
    return false;
}

function checkLimit(cell) {
    return true;
}

function menuClick(item) {
    return false;
}

function back() {
    for (var i = 0; !ReadOnly && i < rows.length; i++) {
        var goal = rows[i];
        if (!goal.Confirmed || Database.single("SELECT IsProcessed FROM GoalConfirm WHERE GoalConfirmID = ?", goal.GoalConfirmID) == 1)
            continue;
        Document.create({PocketDocumentTypeID: 23, CustomerID: goal.CustomerID, VisitID: goal.VisitID, TaskID: goal.GoalConfirmID,
            Confirmed: true}).store(Document.NEW);
        Database.exec("UPDATE GoalConfirm SET IsProcessed = 1, ConfirmDate = date('now') WHERE GoalConfirmID = ?", goal.GoalConfirmID);
    }
    return true;
}
