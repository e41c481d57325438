// Stand-in for in.aabhasjindal:otptextview (served by no registry here): a field for a numeric code
// of a fixed length (android:maxLength in the layout, 5 by default). Each change is reported to the
// listener, and the whole code once its last digit is typed. showError and showSuccess colour the
// digits. The input is the private field otpChildEditText, which AccountActivity reaches by
// reflection.
package in.aabhasjindal.otptextview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

public class OtpTextView extends FrameLayout {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final EditText otpChildEditText;
    private final int length;
    private OTPListener otpListener;

    public OtpTextView(Context context) {
        this(context, null);
    }

    public OtpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        length = attrs != null ? attrs.getAttributeIntValue(ANDROID, "maxLength", 5) : 5;
        otpChildEditText = new EditText(context);
        otpChildEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        otpChildEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        otpChildEditText.setGravity(Gravity.CENTER);
        otpChildEditText.setTextSize(28);
        otpChildEditText.setLetterSpacing(0.5f);
        otpChildEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                otpChildEditText.setTextColor(Color.BLACK);
                if (otpListener == null)
                    return;
                otpListener.onInteractionListener();
                if (s.length() == length)
                    otpListener.onOTPComplete(s.toString());
            }
        });
        addView(otpChildEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOtpListener(OTPListener otpListener) {
        this.otpListener = otpListener;
    }

    public void showError() {
        otpChildEditText.setTextColor(Color.RED);
    }

    public void showSuccess() {
        otpChildEditText.setTextColor(Color.rgb(0x2E, 0x7D, 0x32));
    }
}
