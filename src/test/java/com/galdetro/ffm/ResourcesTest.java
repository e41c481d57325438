/*
 * Catches resource mistakes that would otherwise show up only at run time. The first test inflates
 * each layout named in a table under the app theme and checks that every listed id exists. Where a
 * type is given, it also checks the view is an instance of that type, resolved from a short name
 * by trying a list of packages in order. The second test checks arrays and strings that code reads
 * by index or formats with arguments. Table rows are built by joining shared fragments, so the
 * spacing at the fragments' ends matters.
 */
package com.galdetro.ffm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every layout inflates under the app theme with the views its binding class or findViewById
 * expects, each of the type the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    // Short type names are looked up in these packages, in this order.
    private static final String[] PACKAGES = {
            "com.galdetro.ffm.widget.", "com.seltabex.smartmerchcameracore.", "in.aabhasjindal.otptextview.",
            "com.github.chrisbanes.photoview.", "com.github.gcacace.signaturepad.views.",
            "androidx.appcompat.widget.", "androidx.recyclerview.widget.", "androidx.drawerlayout.widget.",
            "androidx.cardview.widget.", "androidx.constraintlayout.widget.", "androidx.gridlayout.widget.",
            "androidx.viewpager2.widget.", "com.google.android.material.appbar.",
            "com.google.android.material.bottomnavigation.", "com.google.android.material.navigation.",
            "com.google.android.material.floatingactionbutton.", "com.google.android.material.bottomappbar.",
            "com.google.android.material.button.", "com.google.android.material.tabs.",
            "com.google.android.material.textfield.", "com.google.android.material.slider.",
            "android.widget.", "android.view."};

    /**
     * Ends with a space so a row can append its own first spec directly, as in MAIN +
     * "customers:RecyclerView ...".
     */
    private static final String MAIN = "nav_view:NavigationView drawer_layout:DrawerLayout toolbar:Toolbar content:View"
            + " appBarLayout:AppBarLayout bottom_navigation:BottomNavigationView toolbar_layout:CollapsingToolbarLayout"
            + " progress:Loading ";
    /**
     * Starts with a space because it is appended after a spec with none between them. MAP does the
     * same.
     */
    private static final String BOARDS = " filterSortBoard:LinearLayout filterBoard:Filter sortBoard:Sort switchFilterSort:ImageView";
    private static final String MAP = " totals:DynamicLayout location_button:FloatingActionButton"
            + " location_google:FloatingActionButton map:MapView";
    /**
     * Shared by the portrait and landscape grid layouts, which must expose the same views.
     */
    private static final String GRID = "appBarLayout:LinearLayout toolbar:Toolbar infoBoard:LinearLayout filterBoardOld:Filter"
            + " filterBoardNew:Filter history:History productsTable:Table totals:DynamicLayout controls:DynamicLayout"
            + " keyboard:Keyboard filterTitle:View filterSearch:EditText filterClear:ImageButton drawer:DrawerLayout";
    /**
     * Shared by the customer and legal rows; the legal rows add item:LinearLayout, which narrows
     * the same id to a LinearLayout.
     */
    private static final String ROW = "item:View status:StatusIndicator content:DynamicLayout";
    /**
     * Ends with a space so card rows can append their own specs directly, and card_null and
     * card_group use it alone.
     */
    private static final String CARD = "card:CardView title:TextView group:View ";

    // layout -> "id:Type ..."; an id without a type only has to exist
    private static final String[][] LAYOUTS = {
            {"activity_account", "otp_view:OtpTextView toolbar:Toolbar error:TextView message:TextView locale:AppCompatSpinner"},
            {"activity_customer", MAIN + "customers:RecyclerView message:TextView" + BOARDS + MAP},
            {"activity_add_customer", MAIN + "customers:RecyclerView" + BOARDS + MAP},
            {"activity_legal", MAIN + "legal:RecyclerView message:TextView" + BOARDS + MAP},
            {"activity_employee", MAIN + "employee:RecyclerView message:TextView" + BOARDS},
            {"activity_visit", MAIN + "visits_recycler_view:RecyclerView totals:DynamicLayout snackbar_place"},
            {"nav_header", "title:TextView choose_user:Button"},
            {"activity_grid_port", GRID},
            {"activity_grid_land", GRID},
            {"activity_recognition", "toolbar:Toolbar matrix:Table recognition:RecyclerView addButton:FloatingActionButton"
                    + " filterBoardNew:Filter filterTitle filterSearch:EditText filterClear:ImageButton drawer:DrawerLayout"
                    + " bottomAppBar:BottomAppBar bottomNavigation:BottomNavigationView cardViewMatrix:CardView"},
            {"activity_gallery", "view_pager:HackyViewPager header:LinearLayout footer:TextView catalog:AppCompatSpinner"
                    + " title:TextView separator"},
            {"activity_notification", "notification:RecyclerView filterBoard:Filter"},
            {"activity_photo", "surfaceView:PreviewSurfaceView photoComment:EditText photo_parent:ConstraintLayout"
                    + " photoResult:PhotoView photoOverlay:TextView multiPhotoCount:TextView barcodeStatus:TextView"
                    + " progress_bar:ProgressBar accept_photo:ImageView delete_photo:ImageView cancel_photo:ImageView"
                    + " share_photo:ImageView switch_camera:ImageView take_photo_right:ImageView"
                    + " take_photo_bottom:ImageView download_photo_right:ImageView download_photo_bottom:ImageView"},
            {"activity_photo_list", "photo_list:RecyclerView addButton:FloatingActionButton"},
            {"activity_scene", "params:TextView photoCount:TextView sceneStatus:Button documentRecognitionStatusCode:Button"
                    + " delPhoto addPhoto exit"},
            {"activity_signature", "signature_pad:SignaturePad"},
            {"usb_status", "text_status:TextView toggle_connect:ToggleButton text_log:TextView button_test:Button"
                    + " button_ok:Button button_settings:Button"},
            {"customer_item", ROW}, {"customer_card", ROW},
            {"legal_item", ROW + " item:LinearLayout"}, {"legal_card", ROW + " item:LinearLayout"},
            {"call_list_item", "label:TextView icon:ImageView"},
            {"drive_item", "item:LinearLayout file_name:TextView file_size:TextView status:StatusIndicator header:TextView"},
            {"employee_item", ROW + " item:LinearLayout header:TextView checkBox:CheckBox"},
            {"goal_item", "item:LinearLayout status:StatusIndicator content:TextView"},
            {"notification_item", "item:LinearLayout content:TextView"},
            {"photo_list_item_grid", "photo:RoundedImageView"},
            {"photo_list_item_list", "photo:RoundedImageView content:DynamicLayout action_delete:ImageButton"},
            {"recognition_item", "status:StatusIndicator content:DynamicLayout action_delete:ImageButton action"
                    + " edit:AppCompatButton report:AppCompatButton"},
            {"visit_item", ROW + " item:LinearLayout lock:ImageView header:TextView progress:ProgressBar"},
            {"card_null", CARD}, {"card_group", CARD},
            {"card_message", CARD + "message:TextView"},
            {"card_list", CARD + "listView:LinearLayout create:AppCompatButton"},
            {"card_item", "content:DynamicLayout status:StatusIndicator action_delete:ImageButton"},
            {"card_edittext", CARD + "action_save:AppCompatButton action_cancel:AppCompatButton status:StatusIndicator"
                    + " action_delete:ImageButton text_edit:EditText text_view:TextView status_layout:LinearLayout"},
            {"card_image", CARD + "grid:GridLayout make_photo:AppCompatButton"},
            {"card_location", CARD + "detect:AppCompatButton make_photo:AppCompatButton visit_cancel:AppCompatButton"
                    + " location_reason:AppCompatButton rewrite:AppCompatButton start:AppCompatButton end:AppCompatButton"
                    + " status:StatusIndicator content:Chronometer progress:ProgressBar progressText:TextView"
                    + " photo:RoundedImageView action_delete:ImageButton status_layout:LinearLayout"
                    + " change_mode_bar:LinearLayout change_mode:ImageButton change_mode_minus:ImageButton"
                    + " change_mode_plus:ImageButton location:MapView map_ph"},
            {"card_recognition", CARD + "status:StatusIndicator content:TextView status_layout:LinearLayout"
                    + " make_photo:AppCompatButton make_report:AppCompatButton edit_photo:AppCompatButton"
                    + " build_report:AppCompatButton action_delete:ImageButton progress:ProgressBar"},
            {"card_signature", CARD + "status:StatusIndicator status_layout:LinearLayout content:DynamicLayout"
                    + " action_delete:ImageButton signature:ImageView"},
            {"change_price", "spinnerPrice:Spinner editTextPrice:EditText editTextPriceVAT:EditText"
                    + " editTextDiscountUnique:EditText spinnerDiscountType:Spinner editTextPriceTitle:TextView"
                    + " editTextPriceVATTitle:TextView editTextDiscountUniqueTitle:TextView"
                    + " editTextDiscountTypeTitle:TextView positive:MaterialButton"},
            {"product_settings", "historyList:ListView"},
            {"product_info", "content:DynamicLayout"},
            {"info_dialog", "tab_layout:TabLayout view_pager:ViewPager2 title:TextView"},
            {"freshness", "datePicker:DatePicker editText:EditText btnClear btnSet"},
            {"freshness_list", ""},
            {"freshness_list_item", ""},
            {"layout_selectable_header", "node_value:TextView arrow_icon:TextView node_selector:CheckBox"},
            {"history", "historyTable:LinearLayout datesHolder:LinearLayout titleHolder:LinearLayout"
                    + " spaceHolder:LinearLayout historyScroller:HorizontalScrollView header1 header2"},
            {"keyboard", "key0:Button key1:Button key2:Button key3:Button key4:Button key5:Button key6:Button"
                    + " key7:Button key8:Button key9:Button keyBack keySelect keyDot"
                    + " keyEnter:AppCompatImageButton keyScan:AppCompatImageButton"},
            {"recycler_view", "list:RecyclerView header:TextView"},
            {"filter_range_item", "editTextFrom:EditText editTextTo:EditText checkBoxEnabled:CheckBox"
                    + " rangeSlider:RangeSlider textViewCount:TextView"},
            {"simple_info_window", "title:TextView"},
            {"preference_edit", "title:TextInputEditText text:TextInputEditText itemName:TextInputEditText"
                    + " phTitle:TextInputLayout phText:TextInputLayout phItemName:TextInputLayout phFile phList"
                    + " color:MaterialButton makePhoto:MaterialButton selectFile:MaterialButton deleteFile:MaterialButton"
                    + " viewFile:MaterialButton addItem:MaterialButton deleteItem:MaterialButton applyItem:MaterialButton"
                    + " fileMessage:AppCompatTextView listView:DynamicListView"},
            {"photo_preference_widget", "photo:ImageView"},
            {"file_preference_widget", "preview:ImageView"},
            {"switch_preference_widget", "toggle_button:SeekBar"},
            {"sm_activity_main", "main_layout:RelativeLayout surface_view:SurfaceView capture:RoundButton"
                    + " lastImage:ImageView orientationLock:ImageView recaptureImage:ImageView sensorLine"
                    + " busyIndicator:RelativeLayout version_title:TextView scene_view:TextView"},
            {"sm_activity_gallery", "imageView:ImageView imageListView:RecyclerView"},
            {"sm_image_list_item", "image_list_item_title:TextView image_list_item_image:ImageView"},
            {"sm_error_alert", "dialog_error_message:TextView dialog_stack_trace:TextView"},
    };

    /**
     * Wraps the application in AppTheme so that theme attributes in the layouts resolve while they
     * inflate. Inflating without it could fail for reasons the app itself never meets.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * Checks all rows and stops at the first failure, whose message names the layout and the id.
     */
    @Test
    public void everyLayoutInflatesWithTheViewsItsCodeExpects() throws Exception {
        Resources res = context.getResources();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (String[] entry : LAYOUTS) {
            // getIdentifier returns 0 for an unknown name, so a layout missing from the resources
            // fails with its own name as the message.
            int layout = res.getIdentifier(entry[0], "layout", context.getPackageName());
            assertTrue(entry[0], layout != 0);
            // Inflates against a throwaway FrameLayout parent without attaching to it. The root's
            // layout_ attributes are read as they would be inside a real parent.
            View root = inflater.inflate(layout, new FrameLayout(context), false);
            // An empty spec string, as for freshness_list, splits into a single empty token, which
            // the next line skips. Trimming first keeps leading spaces from fragments such as
            // BOARDS from producing one.
            for (String spec : entry[1].trim().split("\\s+")) {
                if (spec.isEmpty()) continue;
                // "filterTitle" splits into one part and is only checked to exist.
                // "filterSearch:EditText" splits into an id and a type.
                String[] idType = spec.split(":");
                View view = root.findViewById(res.getIdentifier(idType[0], "id", context.getPackageName()));
                assertNotNull(entry[0] + " lacks " + idType[0], view);
                if (idType.length > 1)
                    assertTrue(entry[0] + ": " + idType[0] + " is a " + view.getClass().getName(), type(idType[1]).isInstance(view));
            }
        }
    }

    /**
     * Each check below matches how some code reads a resource. A change to the resource that the
     * code does not follow fails here, and an unparsable text size throws from Integer.parseInt.
     */
    @Test
    public void valuesTheCodeReadsByPositionOrFormat() {
        // MaxSizeScrollView reads index 0 as its max height and index 1 as its max width.
        assertEquals(R.attr.maxScrollHeight, R.styleable.MaxSizeScrollView[0]);
        // The indices are compared with the attribute ids themselves, so reordering the attrs in
        // the styleable declaration fails this check.
        assertEquals(R.attr.maxScrollWidth, R.styleable.MaxSizeScrollView[1]);
        // AccountActivity splits each non-empty locale on '-' into key and label.
        for (CharSequence item : context.getResources().getTextArray(R.array.locales))
            assertTrue(item.length() == 0 || item.toString().split("-").length == 2);
        // SettingsFragment parses every text size as an int.
        for (CharSequence size : context.getResources().getTextArray(R.array.textSizeValue))
            Integer.parseInt(size.toString());
        // Strings the code formats take its arguments.
        String enterCode = context.getString(R.string.MTK_MainActivity_EnterCode, "app.db", "2 MB");
        // Both arguments must appear in the formatted text. A format string with fewer
        // placeholders would drop one.
        assertTrue(enterCode, enterCode.contains("app.db") && enterCode.contains("2 MB"));
        // Formatting with 3 must give "Photo 3" in the default locale.
        assertEquals("Photo 3", context.getString(com.seltabex.smartmerchcameracore.R.string.smPhotoName, 3));
    }

    /**
     * Returns the first class found when each package prefix is tried in order. A name that exists
     * in more than one package resolves to the earliest one. For example, Filter resolves to
     * android.widget.Filter only if no listed package before android.widget has a Filter class.
     */
    private static Class<?> type(String name) throws ClassNotFoundException {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        // Reached only when no package has the name. The exception fails the layout test, since
        // that test declares throws Exception.
        throw new ClassNotFoundException(name);
    }
}
