// Order grid (GridActivity through GridScriptProxy), opened from the visit's order card: the products with
// their base price; the rep types quantities with the on-screen keyboard and the total follows. The drawer
// filters by category, the search by name. A long tap opens the product's sheet (info, change of price, history
// columns), the "Exp." cell the expiry dates; the menu prints a receipt, shows the selected product's stock by
// warehouse and picks the history columns. Back saves the order as a document of the card.
// Proxy properties used: PocketDocumentTypeId, CardId, CustomerId, VisitId, EmployeeId, DocumentId.
var Column = Packages.com.galdetro.ffm.widget.Table.Column;
var HistoryColumn = Packages.com.galdetro.ffm.widget.History.Column;
var FilterItem = Packages.com.galdetro.ffm.widget.Filter.Item;
var ProductDialog = Packages.com.galdetro.ffm.dialog.ProductDialog;
var FreshnessListDialog = Packages.com.galdetro.ffm.dialog.FreshnessListDialog;
var GridSettingsDialog = Packages.com.galdetro.ffm.dialog.GridSettingsDialog;
var WarehouseDialog = Packages.com.galdetro.ffm.dialog.WarehouseDialog;
var Utils = Packages.com.galdetro.ffm.common.Utils;
var R = Packages.com.galdetro.ffm.R;

var history = [new HistoryColumn("Sale", 0), new HistoryColumn("Stock", 1)];

var config = {
    showKeyboard: true,
    columns: [
        new Column("ProductName", Column.Type.STATIC, 4, "Product"),
        new Column("Price", Column.Type.STATIC, 1.5, "Price"),
        new Column("Quantity", Column.Type.NUMBER, 1.5, "Qty"),
        new Column("Fresh", Column.Type.BUTTON, 1, "Exp.").setOnCellClickListener(freshness),
        new Column("FreshTotal", Column.Type.HIDDEN, 0, ""),
        new Column("Freshness", Column.Type.HIDDEN, 0, "")
    ],
    filters: [new FilterItem("Category", "Category")],
    history: history,
    totals: "order_totals.json",
    menu: ["Print", "Stock", "History columns"]
};

var PRODUCTS = "SELECT p.ProductID, p.ProductName, p.Category, pr.Price, pr.Price AS BasePrice, pr.PriceHeaderID AS PriceID, " +
    "pr.PriceName, p.EAN FROM Products p INNER JOIN Prices pr ON pr.ProductID = p.ProductID AND pr.PriceHeaderID = 1 ORDER BY p.ProductOrder";
var FIELDS = ["Quantity", "Price", "PriceOwn", "Fresh", "FreshTotal", "Freshness"];

var rows;

// The state (saveState) is the document with the entries it had when the screen turned or was recreated.
function load(state, grid) {
    if (state != null)
        document = Document.restore(state.id, state.content);
    else
        document = DocumentId != null ? Document.open(String(DocumentId)) : Document.create({PocketDocumentTypeID: PocketDocumentTypeId,
            CustomerID: CustomerId, VisitID: VisitId, CardID: CardId, items: []});
    rows = Database.query(PRODUCTS);
    // A list, as Document.open turns numeric keys into names that a script can't read.
    var items = document.content.items;
    for (var i = 0; i < items.length; i++) {
        var row = find(items[i].ProductID);
        for (var f = 0; row && f < FIELDS.length; f++)
            if (items[i][FIELDS[f]] != null)
                row[FIELDS[f]] = items[i][FIELDS[f]];
    }
}

function render(state, grid) {
    activity.dataTable.setKey("ProductID");
    activity.dataTable.setFilter(activity.filterBoard);
    activity.dataTable.setData(rows);
    activity.dataTable.setLoading(false);
    activity.keyboard.setEnabled(true);
    showHistory();
    gridUpdated();
}

function find(productId) {
    for (var i = 0; i < rows.length; i++)
        if (rows[i].ProductID == productId)
            return rows[i];
}

function ordered() {
    var cards = [];
    for (var i = 0; i < rows.length; i++)
        if (rows[i].Quantity)
            cards.push({ProductName: rows[i].ProductName, Quantity: rows[i].Quantity, Price: rows[i].Price});
    return cards;
}

function total() {
    var sum = 0;
    for (var i = 0; i < rows.length; i++)
        if (rows[i].Quantity) sum += rows[i].Quantity * rows[i].Price;
    return Math.round(sum * 100) / 100;
}

function gridUpdated() {
    activity.totals.findViewByName("total").setText("Total: " + total());
}

// The history follows the selected product; it shows the columns chosen in the document (all when none).
function selectionChange(row, column, cell, oldRow, oldCell) {
    if (row != null)
        activity.history.load(CustomerId, row.ProductID, row);
    return true;
}

function showHistory() {
    var fields = document.content.historyFields;
    var shown = new java.util.ArrayList();
    for (var i = 0; i < history.length; i++) {
        var show = fields == null || fields.length == 0;
        for (var f = 0; !show && f < fields.length; f++)
            show = fields[f] == history[i].getDataIndex();
        if (show)
            shown.add(history[i]);
    }
    activity.history.setConfig(shown);
    var row = activity.dataTable.getSelectedData();
    if (row != null)
        activity.history.load(CustomerId, row.ProductID, row);
}

function validateInput(value, cell, limit) {
    return value != ".";
}

function checkLimit(cell) {
    return true;
}

function longClick(table, row) {
    new ProductDialog(activity.getScriptProxy(), String(row.getData().ProductID)).show(activity);
}

function getProductModel(productId) {
    var row = find(productId);
    return {ProductID: row.ProductID, ProductName: row.ProductName, Price: row.BasePrice, PriceName: row.PriceName,
        PriceID: row.PriceID, PriceOwn: row.PriceOwn || "0"};
}

function getProductDialog(model) {
    return [{title: "Info", layout: Utils.getLayout("product_sheet.json"), fill: fillInfo},
        {title: R.string.MTK_ChangePriceDialog_onCreateDialog_ChangePrice}, {title: R.string.MTK_Action_Settings}];
}

function fillInfo(model, content) {
    var stock = Database.single("SELECT SUM(Quantity) FROM StockBalance WHERE ProductID = ?", model.ProductID);
    content.findViewByName("info").setText(model.ProductName + "\n" + model.PriceName + ": " + model.Price + "\nStock: " + (stock || 0));
}

// PriceOwn: "0" the base price, "1$price$id$name" another price list, "2$price" a price of the rep's own.
// The settings page has changed the document's history columns.
function dialogResult(tag, result, model) {
    if (result == "settings")
        showHistory();
    if (result != "price")
        return;
    var row = find(model.ProductID);
    var own = String(model.PriceOwn).split("$");
    row.PriceOwn = String(model.PriceOwn);
    row.Price = own[0] == "0" ? row.BasePrice : parseFloat(own[1]);
    activity.dataTable.getAdapter().notifyDataSetChanged();
    gridUpdated();
}

function freshness(table, cell, data) {
    var row = cell.getRow();
    new FreshnessListDialog(cell, row.getCell("FreshTotal"), row.getCell("Freshness"), null, true, null, false, function () {}).show(activity);
    return true;
}

function menuClick(item) {
    var title = String(item.getTitle());
    var row = activity.dataTable.getSelectedData();
    if (title == "Print")
        receipt(ordered(), function (text) {
            print("", text, function () {
                document.content.printed = true;
            });
        });
    else if (title == "Stock" && row != null)
        WarehouseDialog.build(activity, EmployeeId, PocketDocumentTypeId, CustomerId, row.ProductID).show();
    else if (title == "History columns")
        new GridSettingsDialog().show(activity, showHistory);
    else
        return false;
    return true;
}

function saveState() {
    collect();
    return {id: document.documentID, content: document.content};
}

// The entered rows into the document.
function collect() {
    var items = [];
    for (var i = 0; i < rows.length; i++) {
        if (!rows[i].Quantity && !rows[i].Freshness)
            continue;
        var item = {ProductID: rows[i].ProductID};
        for (var f = 0; f < FIELDS.length; f++)
            if (rows[i][FIELDS[f]] != null)
                item[FIELDS[f]] = rows[i][FIELDS[f]];
        items.push(item);
    }
    document.content.items = items;
    document.content.total = total();
}

function back() {
    collect();
    document.setDateTime();
    document.store(Document.NEW);
    return true;
}
