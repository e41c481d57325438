// Camera screen (PhotoActivity through PhotoScriptProxy): a photo, a barcode, or both, taken for one
// item of a document. The screen does the work itself; the script keeps no rules of its own.
// Proxy properties: DocumentID, EmployeeID, CustomerID, TaskID, CameraType (0 camera, 1 camera app,
// 2 barcode and photo, 3 barcode), ItemID, ValidateBarcode, Comment, Editable.
// The screen calls, when the script has them: init(), overlay() (text over a taken photo) and
// live(barcode) (with ValidateBarcode: false or a message refuses the barcode).
