// Legal entities screen (LegalActivity through LegalScriptProxy): the owners of the customers on the
// employee's route of the day; a tap opens the route screen with that entity's customers.
// Proxy property used: EmployeeId.
var LegalAdapter = Packages.com.galdetro.ffm.adapters.LegalAdapter;
var Sort = Packages.com.galdetro.ffm.widget.Sort;

var config = {
    sorters: [new Sort.Item("LegalEntityName", "Name").setDefaultWithDirection(1), new Sort.Item("Customers", "Customers")]
};

// The day's customers as the route screen lists them (customers.js): Routes and AdditionalCustomers
// of the day, the day being the date's midnight counted as UTC seconds.
var LEGAL = "SELECT le.*, ?2 AS VisitDay, COUNT(*) AS Customers FROM " +
    "(SELECT CustomerID FROM Routes WHERE EmployeeID = ?1 AND VisitDate = strftime('%s', ?2) " +
    "UNION SELECT CustomerID FROM AdditionalCustomers WHERE EmployeeID = ?1 AND Day = strftime('%s', ?2)) rc " +
    "INNER JOIN Customers c ON c.CustomerID = rc.CustomerID " +
    "INNER JOIN LegalEntities le ON le.LegalEntityID = c.LegalEntityID " +
    "GROUP BY le.LegalEntityID ORDER BY le.LegalEntityName";

var day, filterState;

function load(list, params, sort) {
    day = String(params.get("VisitDay"));
    filterState = params;
    return Database.query(LEGAL, EmployeeId, day);
}

function reload() {
    return Database.query(LEGAL, EmployeeId, day);
}

function render(list) {
    var adapter = new LegalAdapter(list);
    activity.legal.setAdapter(adapter);
    activity.sortBoard.setAdapter(adapter);
    activity.filterBoard.setState(filterState);
    activity.filterBoard.setAdapter(adapter);
}

function applyItemData(legal, view) {
    view.findViewByName("name").setText(legal.LegalEntityName);
    view.findViewByName("details").setText(legal.Customers + " customers");
}
