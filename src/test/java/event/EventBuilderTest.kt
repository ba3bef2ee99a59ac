package event

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventBuilderTest {
    @Test
    fun builtEventsAreReportedByIdWithTheirFields() {
        val context = RuntimeEnvironment.getApplication()
        EventBuilder.getInstance().newEvent().setDescription("弹窗展示").setEventId(98000).setSourceId(2).setType(1)
            .build().report(context)
        EventBuilder.newEvent().build().withId(138000).withType(2).withParams("{\"pkg\":\"a.b\"}").send(context)

        val logged = ShadowLog.getLogsForTag("Analytics").map { it.msg }
        assertEquals(
            listOf(
                "event_98000 {name=弹窗展示, event_id=98000, source_id=2, type=1}",
                "event_138000 {event_id=138000, type=2, params={\"pkg\":\"a.b\"}}"
            ),
            logged
        )
    }
}
