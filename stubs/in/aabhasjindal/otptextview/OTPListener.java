// Stand-in for in.aabhasjindal:otptextview (served by no registry here): what the OTP view tells the
// screen.
package in.aabhasjindal.otptextview;

public interface OTPListener {
    /** Each change of the typed code. */
    void onInteractionListener();

    /** The code has all its digits. */
    void onOTPComplete(String otp);
}
