/*
 * A picture group, carrying only the fields it inherits from Items.
 */
package com.ellavel.entity;

public class PicItem extends Items {
}
