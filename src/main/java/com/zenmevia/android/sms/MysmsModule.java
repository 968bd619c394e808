/*
 * Has no members; MysmsModule$$ModuleAdapter describes its injections and includes.
 */
package com.zenmevia.android.sms;

public class MysmsModule
{
}
