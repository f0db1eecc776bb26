package com.norbelor.second.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbelor.second.NorbeLorApplication;
import com.norbelor.second.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DepartmentListApiTest {

    private Object fetch() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        new DepartmentListApi(new WeakReference<>(NorbeLorApplication.getAppContext()), false, "tok", output -> {
            result.set(output);
            done.set(true);
        }).execute();
        StandIn.until(done::get);
        return result.get();
    }

    @Test
    public void postsTheTokenAndHandsOnTheDepartments() throws Exception {
        StandIn.use("departments");
        DepartmentListResponse response = (DepartmentListResponse) fetch();
        assertTrue(StandIn.log().contains("POST /store/gettaxdepts {SToken=tok}"));
        assertEquals(2, response.departments.size());
        assertEquals("Grocery", response.departments.get(1).name);
    }

    @Test
    public void aReplyThatIsNoArrayGivesNull() throws Exception {
        StandIn.use("empty");
        assertNull(fetch());
    }
}
