/*
 * Runs a scripted HC-08 session end to end, with one test playing both the app and the lock; main
 * hands the class to JUnit so that Robolectric can supply Android. Each SDK call is followed by
 * takeChunks, which waits for what BleBase wrote and prints it. Then notify feeds in the lock's
 * scripted answer and runs the main looper, so the printing callback fires before the next call.
 */
package cc.valsanor.example;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.sdk.hc.BleBase;
import cc.valsanor.stubs.BleDeviceStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Date;

/**
 * An app's use of the HC-08 lock module: connect, read the lock code, open the lock, disconnect.
 * The lock is the device stand-in in stubs/, and its answers are the frames given here as hex.
 * Robolectric is the Android host, so main runs the app through Robolectric's JUnit runner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HcExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HcExample.class);
        // Failure traces are printed first, and the exit status is 0 only when the test passed.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void app() {
        // The app's callback prints each answer.
        SdkMethodInterCallBack callBack = (SdkMethodInterCallBack) Proxy.newProxyInstance(
                SdkMethodInterCallBack.class.getClassLoader(), new Class<?>[]{SdkMethodInterCallBack.class},
                (proxy, method, arguments) -> {
                    // Every callback method takes exactly one ResultBean, so the first argument is
                    // always that bean.
                    ResultBean bean = (ResultBean) arguments[0];
                    System.out.println(method.getName() + ": ret=" + bean.isRet() + " msg=" + bean.getMsg()
                            + (bean.getObj() == null ? "" : " obj=" + bean.getObj()));
                    // All callback methods return void, so null is the only fitting return.
                    return null;
                });
        BleBase bleBase = new BleBase(callBack);
        BleDeviceStandIn lock = BleDeviceStandIn.hc08("HC-08", "00:11:22:33:44:55");

        bleBase.bleConnect(lock.getDevice(), RuntimeEnvironment.getApplication(), "key", "FFFF0A010101", "0001", false);
        lock.completeConnection();
        System.out.println("lock received " + lock.takeChunks(2));
        lock.notify("EF01100003000013");

        bleBase.getLockCode();
        System.out.println("lock received " + lock.takeChunks(1));
        lock.notify("EF018000200001820000000000000000000000112233445566778820261216093000030431");

        Date now = new Date();
        // An access window from now to one hour later: 3600 * 1000 ms.
        bleBase.openLock("1122334455667788", now, new Date(now.getTime() + 3600 * 1000));
        // The open request is expected as six written chunks.
        System.out.println("lock received " + lock.takeChunks(6));
        lock.notify("EF018000050001010087");
        System.out.println("lock received " + lock.takeChunks(1));

        bleBase.disConnect();
    }
}
