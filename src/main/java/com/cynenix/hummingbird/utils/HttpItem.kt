package com.cynenix.hummingbird.utils

/**
 * One captured exchange; the response stays null until its header comes.
 */
class HttpItem(val taskId: Int, var request: HttpTaskRequest?, var response: HttpTaskResponse?)
