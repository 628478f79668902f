package com.dorberix.JAI

/** A subject the user studies. */
data class SubjectTag(val id: String, val name: String)
