// The start of the app on this machine, where no phone runs it: under Robolectric, it opens the
// app as a phone's launcher does (MainActivity from getLaunchIntentForPackage, set up and
// resumed), then prints the application class and the native modules that the React host
// registered. Part of the test host: `mvn test-compile exec:exec@start`.
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Launcher.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws ClassNotFoundException {
    Application application = RuntimeEnvironment.getApplication();
    Intent launch =
        application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    Class<? extends Activity> activityClass =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
    System.out.println("Application: " + application.getClass().getName());
    System.out.println("Activity: " + activity.getClass().getName() + " resumed");
    for (NativeModule module :
        ((ReactApplication) application).getReactHost().getCurrentReactContext().getNativeModules()) {
      System.out.println("Native module: " + module.getName());
    }
  }
}
