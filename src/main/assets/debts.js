// Debts grid (GridActivity through GridScriptProxy), opened from the visit's debts card: the customer's
// debts (Debts); the rep types the amount paid against each with the on-screen keyboard. Back saves the
// document of the card and its DebtDocuments rows, one paid amount per document and debt.
// Proxy properties used: PocketDocumentTypeId, CardId, CustomerId, VisitId, DocumentId, ReadOnly.
var Column = Packages.com.galdetro.ffm.widget.Table.Column;

var config = {
    showKeyboard: true,
    useSearch: false,
    columns: [
        new Column("DocumentName", Column.Type.STATIC, 3, "Document"),
        new Column("DocumentDate", Column.Type.STATIC, 2, "Date"),
        new Column("TotalSum", Column.Type.STATIC, 1.5, "Sum"),
        new Column("OverdueSum", Column.Type.STATIC, 1.5, "Overdue"),
        new Column("Paid", Column.Type.FLOAT, 1.5, "Paid")
    ]
};

var DEBTS = "SELECT DebtID, DocumentName, DocumentDate, TotalSum, OverdueSum FROM Debts WHERE CustomerID = ? ORDER BY DocumentDate";

var rows;

// The state (saveState) is the document with the amounts it had when the screen turned or was recreated.
function load(state, grid) {
    if (state != null)
        document = Document.restore(state.id, state.content);
    else
        document = DocumentId != null ? Document.open(String(DocumentId)) : Document.create({PocketDocumentTypeID: PocketDocumentTypeId,
            CustomerID: CustomerId, VisitID: VisitId, CardID: CardId, items: []});
    rows = Database.query(DEBTS, CustomerId);
    // A list, as Document.open turns numeric keys into names that a script can't read.
    var items = document.content.items;
    for (var i = 0; i < rows.length; i++)
        for (var d = 0; d < items.length; d++)
            if (items[d].DebtID == rows[i].DebtID)
                rows[i].Paid = items[d].Paid;
}

function render(state, grid) {
    activity.dataTable.setKey("DebtID");
    activity.dataTable.setData(rows);
    activity.dataTable.setLoading(false);
    activity.keyboard.setEnabled(!ReadOnly);
}

function gridUpdated() {
}

function selectionChange(row, column, cell, oldRow, oldCell) {
    return true;
}

function validateInput(value, cell, limit) {
    return true;
}

function checkLimit(cell) {
    return true;
}

function menuClick(item) {
    return false;
}

function saveState() {
    collect();
    return {id: document.documentID, content: document.content};
}

// The amounts entered into the document.
function collect() {
    var items = [];
    for (var i = 0; i < rows.length; i++)
        if (rows[i].Paid)
            items.push({DebtID: rows[i].DebtID, Paid: rows[i].Paid});
    document.content.items = items;
}

function back() {
    if (ReadOnly)
        return true;
    collect();
    var items = document.content.items;
    document.setDateTime();
    var id = document.store(Document.NEW);
    Database.exec("DELETE FROM DebtDocuments WHERE DocumentID = ?", id);
    for (var d = 0; d < items.length; d++)
        Database.exec("INSERT INTO DebtDocuments (DocumentID, DebtID, Paid) VALUES (?, ?, ?)", id, items[d].DebtID, items[d].Paid);
    return true;
}
