package zone

import app.manage.AppListCallback

/** The screens that list the clones of one zone (user id). */
object ZoneHost {
    /** The list of a zone's clones; deleting its last clone gives the zone up. */
    interface ZoneAdapter : AppListCallback
}
