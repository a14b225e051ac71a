/*
 * Pairs a checked game file's name and required flag with its status.
 */
package com.calrelix.dragonburst.data

data class FileCheck(val name: String, val required: Boolean, val status: FileStatus)
