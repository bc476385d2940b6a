/*
 * Lists the laser pointer modes: off, dot, arrow or picture.
 */
package com.hp.myroom;

enum LaserType
{
	LT_Off,
	LT_Dot,
	LT_Arrow,
	LT_Picture
}
