// Supervisor's screen (EmployeeActivity through EmployeeScriptProxy): the supervisor and the employees
// under them, grouped by employee type. A tap opens the employee's route; with partial sync, a long
// press selects employees whose data the next sync loads.
var EmployeeAdapter = Packages.com.galdetro.ffm.adapters.EmployeeAdapter;
var Sort = Packages.com.galdetro.ffm.widget.Sort;

var config = {
    sorters: [new Sort.Item("EmployeeFullName", "Name"), new Sort.Item("RouteName", "Route")]
};

// Status and IsCompleted: the adapter reads IsCompleted as text.
var EMPLOYEES = "SELECT e.*, 0 AS Status, '0' AS IsCompleted FROM Employees e " +
    "WHERE e.EmployeeID = ?1 OR e.EmployeeParentID = ?1 ORDER BY e.EmployeeTypeOrder, e.EmployeeFullName";

function load(list, params, sort) {
    return Database.query(EMPLOYEES, activity.getEmployeeId());
}

function reload() {
    return Database.query(EMPLOYEES, activity.getEmployeeId());
}

function render(list) {
    var adapter = new EmployeeAdapter(list);
    activity.employee.setAdapter(adapter);
    activity.sortBoard.setAdapter(adapter);
}

function applyItemData(employee, view) {
    view.findViewByName("name").setText(employee.EmployeeFullName);
    view.findViewByName("route").setText(employee.RouteName);
}
