/*
 * Connects the photo screen to its script. init publishes camera and document settings as script
 * properties, then calls the script's init if it is defined. overlay and live call optional script
 * hooks and fall back when those hooks are absent.
 */
package com.galdetro.ffm.proxy;

import com.galdetro.ffm.PhotoActivity;

import java.lang.reflect.InvocationTargetException;

public class PhotoScriptProxy extends BaseScriptProxy<PhotoActivity> {
    public PhotoScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
    }

    public void init(String documentId, int userId, int customerId, int task, int cameraType, String imageId, boolean checkBarcodes, String comment, Boolean hasEdit) {
        // Each value is defined as a property on this script object with no extra attributes,
        // before the script's init runs, so init can read them.
        defineProperty("DocumentID", documentId, EMPTY);
        defineProperty("EmployeeID", userId, EMPTY);
        defineProperty("CustomerID", customerId, EMPTY);
        defineProperty("CameraType", cameraType, EMPTY);
        defineProperty("ItemID", imageId, EMPTY);
        defineProperty("ValidateBarcode", checkBarcodes, EMPTY);
        defineProperty("Comment", comment, EMPTY);
        defineProperty("Editable", hasEdit, EMPTY);
        defineProperty("TaskID", task, EMPTY);

        if(hasFunction("init")) {
            callFunction("init");
        }
    }

    public String overlay() {
        String template = null;
        // Without a script overlay function the template stays null.
        if(hasFunction("overlay")) {
            template = (String) callFunction("overlay");
        }
        return template;
    }

    public Object live(String text) {
        // With no live function the result is true.
        if(hasFunction("live")) {
            return callFunction("live", text);
        }else{
            return true;
        }
    }

    @Override
    public String getClassName() {
        return "Photo";
    }
}
