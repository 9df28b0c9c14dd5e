/*
 * Declares Item, an interface with no members.
 */
package site.cymetor

interface Item
