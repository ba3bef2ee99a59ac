package ae

/** A one-argument callback that Java code implements with invoke(Object). */
interface Callback2 {
    fun invoke(arg: Any?): Any?
}
