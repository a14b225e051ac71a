/*
 * Possible outcomes of checking a game file's presence, content and size.
 */
package com.calrelix.dragonburst.data

enum class FileStatus { OK, MISSING, DIFFERENT, WRONG_SIZE }
