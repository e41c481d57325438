// Territory's legal entities (AdditionalLegalActivity through LegalScriptProxy): every legal entity with
// the number of its customers; a tap opens the territory screen with that entity's customers.
// Proxy property used: EmployeeId.
var LegalAdapter = Packages.com.galdetro.ffm.adapters.LegalAdapter;
var Sort = Packages.com.galdetro.ffm.widget.Sort;

var config = {
    sorters: [new Sort.Item("LegalEntityName", "Name").setDefaultWithDirection(1), new Sort.Item("Customers", "Customers")]
};

var TERRITORY = "SELECT le.*, COUNT(c.CustomerID) AS Customers FROM LegalEntities le " +
    "LEFT JOIN Customers c ON c.LegalEntityID = le.LegalEntityID " +
    "GROUP BY le.LegalEntityID ORDER BY le.LegalEntityName";

function load(list, params, sort) {
    return Database.query(TERRITORY);
}

function reload() {
    return Database.query(TERRITORY);
}

function render(list) {
    var adapter = new LegalAdapter(list);
    activity.legal.setAdapter(adapter);
    activity.sortBoard.setAdapter(adapter);
    activity.filterBoard.setAdapter(adapter);
}

function applyItemData(legal, view) {
    view.findViewByName("name").setText(legal.LegalEntityName);
    view.findViewByName("details").setText(legal.Customers + " customers");
}
