// Goals (GoalActivity through GoalScriptProxy), from the drawer: the rep's goal confirmations (GoalConfirm), each
// with the goal document (type 23) it gets once confirmed. A tap opens the goal in the confirmation grid
// (goal_confirm.js) with the goal as its prefilled data.
var Preferences = Packages.com.galdetro.ffm.common.Preferences;

var config = {};

function load(state) {
    var goals = Database.query("SELECT gc.GoalConfirmID, gc.GoalID, gc.GoalDate, c.CustomerName, md.MobileID AS DocumentID, " +
        "IFNULL(md.Status, 0) AS Status FROM GoalConfirm gc LEFT JOIN Customers c ON c.CustomerID = gc.CustomerID " +
        "LEFT JOIN MobileDocuments md ON md.PocketDocumentTypeID = 23 AND md.TaskID = gc.GoalConfirmID " +
        "WHERE gc.EmployeeID = ? ORDER BY gc.GoalDate", Preferences.Current.getEmployeeID());
    for (var i = 0; i < goals.length; i++)
        goals[i].Data = JSON.stringify({GoalConfirmID: goals[i].GoalConfirmID});
    return goals;
}

function reload() {
    return load(null);
}

function render(goals) {
    activity.goals.setAdapter(new Packages.com.galdetro.ffm.adapters.GoalAdapter(goals));
}

function applyItemData(goal, view) {
    view.setText("Goal " + goal.GoalID + ", " + goal.CustomerName + ", " + goal.GoalDate);
}
