// Territory screen (AdditionalCustomerActivity through AdditionalScriptProxy): the customers that are not
// on the employee's route today. A tap picks one for today's route (AdditionalCustomers, which the route
// screen lists) or takes it off again.
// Proxy properties used: EmployeeId, LegalId (from the territory's legal entities: only its customers).
var AdditionalCustomerAdapter = Packages.com.galdetro.ffm.adapters.AdditionalCustomerAdapter;
var Sort = Packages.com.galdetro.ffm.widget.Sort;

var config = {
    sorters: [new Sort.Item("CustomerName", "Name").setDefaultWithDirection(1), new Sort.Item("Address", "Address")]
};

// Today as Sync keeps AdditionalCustomers and Routes: the local date's midnight counted as UTC seconds.
var TODAY = "strftime('%s', 'now', 'localtime', 'start of day')";

// Status is text: the adapter reads it as a string.
var TERRITORY = "SELECT c.*, '0' AS Status, " +
    "EXISTS(SELECT 1 FROM AdditionalCustomers WHERE EmployeeID = ?1 AND CustomerID = c.CustomerID AND Day = " + TODAY + ") AS Picked " +
    "FROM Customers c WHERE c.CustomerID > 0 AND (?2 IS NULL OR c.LegalEntityID = ?2) " +
    "AND c.CustomerID NOT IN (SELECT CustomerID FROM Routes WHERE EmployeeID = ?1 AND VisitDate = " + TODAY + ") " +
    "ORDER BY c.CustomerName";

var adapter, filterState;

function load(list, params, sort) {
    filterState = params;
    return Database.query(TERRITORY, EmployeeId, LegalId);
}

function reload() {
    return Database.query(TERRITORY, EmployeeId, LegalId);
}

function render(list) {
    // A long press is the adapter's own (the customer's sheet).
    adapter = new AdditionalCustomerAdapter(list, new AdditionalCustomerAdapter.ClickListener({onItemClicked: pick}));
    for (var i = 0; i < list.length; i++)
        if (list[i].Picked == 1) adapter.toggleSelection(list[i].CustomerID);
    activity.customers.setAdapter(adapter);
    activity.sortBoard.setAdapter(adapter);
    if (filterState != null) activity.filterBoard.setState(filterState);
    activity.filterBoard.setAdapter(adapter);
}

function pick(customer, position) {
    if (adapter.toggleSelection(customer.CustomerID))
        Database.exec("INSERT INTO AdditionalCustomers (EmployeeID, CustomerID, Day) VALUES (?, ?, " + TODAY + ")", EmployeeId, customer.CustomerID);
    else
        Database.exec("DELETE FROM AdditionalCustomers WHERE EmployeeID = ? AND CustomerID = ? AND Day = " + TODAY, EmployeeId, customer.CustomerID);
    adapter.notifyItemChanged(position);
}

function applyItemData(customer, view) {
    view.findViewByName("name").setText(customer.CustomerName);
    view.findViewByName("address").setText(customer.Address || "");
}
