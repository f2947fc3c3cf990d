/*
 * Holds a group's id, name and mode, plus optional daily and monthly minute counts.
 */
package com.milaria.parent.data

data class GroupInfo(val id: String, val name: String, val mode: String,
                     val dailyMinutes: Int? = null, val monthlyMinutes: Int? = null)
