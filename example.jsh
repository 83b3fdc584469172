// The README's example: run with the command that the README gives.
import com.adventnet.authentication.SignIn;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

SignIn.signIn("technician");
var issued = MobileAuthKeyUtil.addOrUpdateMobileAppKey(SignIn.getLoginId(), "phone-1");
String key = issued.getRow("MobileAuthKey").getString("MOBILE_AUTH_KEY");
System.out.println("key: " + key);
System.out.println("validated: " + MobileAuthKeyUtil.getAndValidateMobileAuthKeyDo(key).getRow("MobileAuthKey"));
System.out.println("features: " + FeatureConfigurator.getInstance().getFeaturesStatus());
/exit
