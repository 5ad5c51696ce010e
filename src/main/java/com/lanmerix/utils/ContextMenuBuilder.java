/*
 * Declares an empty abstract generic class with no members.
 */
package com.lanmerix.utils;

public abstract class ContextMenuBuilder<TView>
{
}
