/*
 * Checks that FirebaseRepository.countRealUsers, given a snapshot of the users node read back from
 * the in-memory database, counts only users with a non-blank email or a phone.
 */
package com.talnebex.tournament.data;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.talnebex.tournament.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRepositoryTest {

    @Test
    public void countRealUsersCountsOnlyAccountsWithAnEmailOrPhone() {
        TestSupport.reset();
        TestSupport.put("users/u1/email", "a@example.com");
        TestSupport.put("users/u2/phone", "9000000000");
        // A whitespace-only email does not count, and u4 holds only wallet data, so two of the
        // four users are expected.
        TestSupport.put("users/u3/email", "  ");
        TestSupport.put("users/u4/wallet/balance", 40L);
        Task<DataSnapshot> users = FirebaseRepository.users().get();
        // The get task may not be complete yet, so the test waits for isComplete before calling
        // getResult.
        TestSupport.waitFor(users::isComplete);
        assertEquals(2, FirebaseRepository.countRealUsers(users.getResult()));
    }
}
