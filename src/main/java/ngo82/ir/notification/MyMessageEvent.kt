/*
 * Carries no data; posting it only signals that an in-app message was saved.
 */
package ngo82.ir.notification

class MyMessageEvent
