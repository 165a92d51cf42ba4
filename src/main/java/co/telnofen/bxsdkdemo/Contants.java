/*
 * Holds the default start address MainActivity loads when no "url" extra is given.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    public static final String url = "http://shop.example/index.php";
    public static final String ID = " YOUR_INVITE_ID";

}
