package app.spconfig

import android.app.Application
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpConfigRepositoryTest {

    @Test
    fun tokenIsPostedOnceAndVipComesOnlyFromSavedValuesUntilCleared() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(SpConfigRepository.isTokenValid(context, "t1"))
        SpConfigRepository.savePurchaseToken(context, "t1")
        assertFalse(SpConfigRepository.isTokenValid(context, "t1"))
        assertFalse(SpConfigRepository.isVip(context))

        SpConfigRepository.saveGoogleVipType(context, 2)
        assertTrue(SpConfigRepository.isVip(context))
        SpConfigRepository.clearVipInfo(context)
        assertFalse(SpConfigRepository.isVip(context))
        assertTrue(SpConfigRepository.isTokenValid(context, "t1"))
    }
}
