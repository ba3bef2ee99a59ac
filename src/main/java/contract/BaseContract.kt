package contract

/** Marks the app's base screens. */
interface BaseContract
