/*
 * Shows a short toast for each ad lifecycle callback it overrides, so loading, failing, opening,
 * closing and leaving the app are visible on screen. The failure callback first turns the numeric
 * error code into a readable label.
 */
package sollefen.chargify;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

//toasts the important ad events
public class ToastAdListener extends AdListener {

  private Context mContext;

  public ToastAdListener(Context context) {
    mContext = context;
  }

  @Override
  public void onAdLoaded() {
    Toast.makeText(mContext, "onAdLoaded()", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onAdFailedToLoad(int errorCode) {
    String message = "";
    // Maps the four known AdRequest error codes to labels. Any other code falls to default and
    // keeps the initial message, so the toast still appears.
    switch (errorCode) {
      case AdRequest.ERROR_CODE_INTERNAL_ERROR:
        message = "Internal error";
        break;
      case AdRequest.ERROR_CODE_INVALID_REQUEST:
        message = "Invalid request";
        break;
      case AdRequest.ERROR_CODE_NETWORK_ERROR:
        message = "Network Error";
        break;
      case AdRequest.ERROR_CODE_NO_FILL:
        message = "No fill";
        break;
      default:
        break;
    }
    Toast.makeText(mContext, String.format("onAdFailedToLoad(%s)", message),
                   Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onAdOpened() {
    Toast.makeText(mContext, "onAdOpened()", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onAdClosed() {
    Toast.makeText(mContext, "onAdClosed()", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onAdLeftApplication() {
    Toast.makeText(mContext, "onAdLeftApplication()", Toast.LENGTH_SHORT).show();
  }
}
