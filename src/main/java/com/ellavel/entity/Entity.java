package com.ellavel.entity;

import java.io.Serializable;

/** Base of every row stored by DBHelper: its public fields are the columns. */
public class Entity implements Serializable {
}
