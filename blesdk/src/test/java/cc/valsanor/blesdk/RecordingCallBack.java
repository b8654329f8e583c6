/*
 * Every callback method funnels into record, which appends to two parallel lists, so names.get(i)
 * always labels results.get(i). Tests then read the newest answer per call with last, or check the
 * whole order through names.
 */
package cc.valsanor.blesdk;

import cc.valsanor.blesdk.bean.ResultBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper shared by the vendor modules' tests: an app's callback that records every answer,
 * in order, under the name of the call it answers ("bleConnect", "openLock", ...).
 */
public class RecordingCallBack implements SdkMethodInterCallBack {

    /**
     * Call names in arrival order; a repeated call keeps one entry per answer.
     */
    public final List<String> names = new ArrayList<>();
    public final List<ResultBean> results = new ArrayList<>();

    /** The latest answer through the given callback, or null if none came. */
    public ResultBean last(String name) {
        // Searches from the end, so with two openLock answers the second is returned. Null means
        // that callback never fired, which tests use to assert that no answer came.
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).equals(name)) {
                return results.get(i);
            }
        }
        return null;
    }

    private void record(String name, ResultBean resultBean) {
        // Both adds must happen together; adding to only one list would shift every later pairing
        // of name and result.
        names.add(name);
        results.add(resultBean);
    }

    @Override
    public void bleConnectCallBack(ResultBean resultBean) {
        record("bleConnect", resultBean);
    }

    @Override
    public void disConnectCallBack(ResultBean resultBean) {
        record("disConnect", resultBean);
    }

    @Override
    public void getLockCodeCallBack(ResultBean resultBean) {
        record("getLockCode", resultBean);
    }

    @Override
    public void getKeyCodeCallBack(ResultBean resultBean) {
        record("getKeyCode", resultBean);
    }

    @Override
    public void getBleInfoCallBack(ResultBean resultBean) {
        record("getBleInfo", resultBean);
    }

    @Override
    public void getLockStateCallBack(ResultBean resultBean) {
        record("getLockState", resultBean);
    }

    @Override
    public void setBleClockCallBack(ResultBean resultBean) {
        record("setBleClock", resultBean);
    }

    @Override
    public void initKeyCallBack(ResultBean resultBean) {
        record("initKey", resultBean);
    }

    @Override
    public void initLockCodeCallBack(ResultBean resultBean) {
        record("initLockCode", resultBean);
    }

    @Override
    public void openLockCallBack(ResultBean resultBean) {
        record("openLock", resultBean);
    }

    @Override
    public void setTaskCallBack(ResultBean resultBean) {
        record("setTask", resultBean);
    }

    @Override
    public void readLogCallBack(ResultBean resultBean) {
        record("readLog", resultBean);
    }

    @Override
    public void removeLogCallBack(ResultBean resultBean) {
        record("removeLog", resultBean);
    }
}
