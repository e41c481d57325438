// Route screen (CustomerActivity through CustomerScriptProxy): the employee's customers of the day,
// that is the day's Routes rows plus the customers added for the day (AdditionalCustomers).
// Proxy properties used: EmployeeId, LegalId (from the legal entities screen: only its customers).
var CustomerAdapter = Packages.com.galdetro.ffm.adapters.CustomerAdapter;
var Sort = Packages.com.galdetro.ffm.widget.Sort;
var Filter = Packages.com.galdetro.ffm.widget.Filter;

var config = {
    filters: [new Filter.Item("Customer.CustomerType", "All types")],
    sorters: [new Sort.Item("VisitOrder", "Order").setDefaultWithDirection(1), new Sort.Item("Customer.CustomerName", "Name")]
};

// Days are compared as the app stores them (see Sync): the date's midnight counted as UTC seconds,
// strftime('%s', day).
// Status is the lowest status of the day's visit documents (0 without any), IsCompleted whether a
// visit of the day is completed; rows added for the day have no visit order (999999).
var ROUTE = "SELECT c.*, rc.VisitOrder, rc.AdditionalCustomer, IFNULL(c.CustomerLoaded, 1) AS CustomerLoaded, " +
    "IFNULL((SELECT MIN(md.Status) FROM MobileDocuments md INNER JOIN Visits v ON v.VisitID = md.VisitID " +
    "WHERE v.CustomerID = c.CustomerID AND v.EmployeeID = ?1 AND date(v.VisitStartTime, 'unixepoch', 'localtime') = ?2), 0) AS Status, " +
    "IFNULL((SELECT MAX(v.IsCompletedEx) FROM VisitsView v " +
    "WHERE v.CustomerID = c.CustomerID AND v.EmployeeID = ?1 AND date(v.VisitStartTime, 'unixepoch', 'localtime') = ?2), 0) AS IsCompleted " +
    "FROM (SELECT CustomerID, VisitOrder, IFNULL(AdditionalCustomer, 0) AS AdditionalCustomer FROM Routes WHERE EmployeeID = ?1 AND VisitDate = strftime('%s', ?2) " +
    "UNION SELECT CustomerID, 999999, 1 FROM AdditionalCustomers WHERE EmployeeID = ?1 AND Day = strftime('%s', ?2) " +
    "AND CustomerID NOT IN (SELECT CustomerID FROM Routes WHERE EmployeeID = ?1 AND VisitDate = strftime('%s', ?2))) rc " +
    "INNER JOIN Customers c ON c.CustomerID = rc.CustomerID " +
    "WHERE ?3 IS NULL OR c.LegalEntityID = ?3 ORDER BY rc.VisitOrder";

var day, filterState;

// One row per route entry: the fields the adapter reads, and the customer itself under "Customer".
function route() {
    var rows = Database.query(ROUTE, EmployeeId, day, LegalId);
    var list = [];
    for (var i = 0; i < rows.length; i++) {
        var c = rows[i];
        list.push({
            CustomerID: c.CustomerID, VisitDay: day, VisitOrder: c.VisitOrder, Status: c.Status,
            IsCompleted: c.IsCompleted, CustomerLoaded: c.CustomerLoaded, BlockedVisit: 0,
            AdditionalCustomer: c.AdditionalCustomer, Clients: c.IsCompleted == 1 ? "1" : "0", Customer: c
        });
    }
    return list;
}

// params: the screen's filter state (VisitDay as yyyy-MM-dd, and the search text), which the
// screen keeps up to date; the filter board applies it to the adapter.
function load(list, params, sort) {
    day = String(params.get("VisitDay"));
    filterState = params;
    return route();
}

function reload() {
    return route();
}

function render(list) {
    var adapter = new CustomerAdapter(list);
    activity.customers.setAdapter(adapter);
    activity.sortBoard.setAdapter(adapter);
    // The state goes first: setting the adapter hands it, with the filter's choices, to the screen.
    activity.filterBoard.setState(filterState);
    activity.filterBoard.setAdapter(adapter);
    setGeofences(list);
}

function applyItemData(item, view) {
    view.findViewByName("name").setText(item.Customer.CustomerName);
    view.findViewByName("address").setText(item.Customer.Address || "");
}

function getShareText(customer) {
    return "<b>" + customer.CustomerName + "</b><br>" + (customer.Address || "");
}
