/*
 * Turns UTF-8 XML streams into SDK data objects using Android's pull parser. Every method walks
 * the event stream the same way. A container start tag creates a fresh object. Each known field
 * tag advances one event to its text and feeds it to a setter, parsing numbers where the field is
 * numeric. The container's end tag either appends the object to a list or returns it. Parse and
 * I/O errors are logged through LogTool and turn into a null result, and unknown tags are skipped.
 */
package com.example.sslvpn_android_sdk;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PullParseXml {

    public List<Res_IP> parseRes_IP(InputStream is) {
        List<Res_IP> list = new ArrayList<Res_IP>();
        Res_IP res_ip = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            // The loop ends on END_DOCUMENT; each pass handles the current event and then advances
            // once at the bottom.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("IP_RESES")) {
                            res_ip = new Res_IP();
                        } else if (parser.getName().equals("net")) {
                            // next() moves to the text event inside <net>. The bottom-of-loop
                            // next() then moves to </net>, which is ignored because it is not
                            // IP_RESES.
                            eventType = parser.next();
                            // Long.parseLong throws NumberFormatException for text such as " 10"
                            // or "abc"; only XML and I/O exceptions are caught, so that one
                            // reaches the caller. Field tags are expected inside IP_RESES because
                            // the setter goes to the object created there.
                            res_ip.setNet(Long.parseLong(parser.getText()));
                        } else if (parser.getName().equals("mask")) {
                            eventType = parser.next();
                            res_ip.setMask(Long.parseLong(parser.getText()));
                        } else if (parser.getName().equals("hide")) {
                            eventType = parser.next();
                            res_ip.setHide(Long.parseLong(parser.getText()));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("IP_RESES")) {
                            // res_ip is cleared so fields of the next IP_RESES go to a new object.
                            list.add(res_ip);
                            res_ip = null;
                        }
                        break;

                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            LogTool.printStackTrace(e);
            return null;
        } catch (IOException e) {
            LogTool.printStackTrace(e);
            return null;
        }
        return list;
    }

    /**
     * Same walk as parseRes_IP, for WEB_RESES elements. name, describe and url are stored as raw
     * strings with no number parsing, and describe goes to setDescript.
     */
    public List<Res_Web> parseRes_Web(InputStream is) {
        List<Res_Web> list = new ArrayList<Res_Web>();
        Res_Web res_web = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("WEB_RESES")) {
                            res_web = new Res_Web();
                        } else if (parser.getName().equals("name")) {
                            eventType = parser.next();
                            res_web.setName(parser.getText());
                        } else if (parser.getName().equals("describe")) {
                            eventType = parser.next();
                            res_web.setDescript(parser.getText());
                        } else if (parser.getName().equals("url")) {
                            eventType = parser.next();
                            res_web.setUrl(parser.getText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("WEB_RESES")) {
                            list.add(res_web);
                            res_web = null;
                        }
                        break;

                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            LogTool.printStackTrace(e);
            return null;
        } catch (IOException e) {
            LogTool.printStackTrace(e);
            return null;
        }
        return list;
    }

    /**
     * Same walk for SHORTCUT_RESES, which combines the string fields of a web entry with the
     * numeric net, mask and hide of an IP entry. name and describe share tag names with
     * parseRes_Web, so which object they fill depends only on which method reads the stream.
     */
    public List<Res_ShortCut> parseRes_ShortCut(InputStream is) {
        List<Res_ShortCut> list = new ArrayList<Res_ShortCut>();
        Res_ShortCut res_shortcut = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("SHORTCUT_RESES")) {
                            res_shortcut = new Res_ShortCut();
                        } else if (parser.getName().equals("name")) {
                            eventType = parser.next();
                            res_shortcut.setName(parser.getText());
                        } else if (parser.getName().equals("describe")) {
                            eventType = parser.next();
                            res_shortcut.setDescript(parser.getText());
                        } else if (parser.getName().equals("shortcut")) {
                            eventType = parser.next();
                            res_shortcut.setShortcut(parser.getText());
                        } else if (parser.getName().equals("net")) {
                            eventType = parser.next();
                            // Numeric fields must be plain decimal text that fits in a long;
                            // anything else throws out of this method rather than returning null.
                            res_shortcut.setNet(Long.parseLong(parser.getText()));
                        } else if (parser.getName().equals("mask")) {
                            eventType = parser.next();
                            res_shortcut.setMask(Long.parseLong(parser.getText()));
                        } else if (parser.getName().equals("hide")) {
                            eventType = parser.next();
                            res_shortcut.setHide(Long.parseLong(parser.getText()));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("SHORTCUT_RESES")) {
                            list.add(res_shortcut);
                            res_shortcut = null;
                        }
                        break;

                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            LogTool.printStackTrace(e);
            return null;
        } catch (IOException e) {
            LogTool.printStackTrace(e);
            return null;
        }
        return list;
    }

    /**
     * Reads a single TAP_INFO element: vNet, vMask and vGW fill the network fields, vDNS the main
     * DNS and sDNS the spare one. It returns at the first </TAP_INFO>, so anything after it in the
     * stream is never read.
     */
    public TapInfo parseTapInfo(InputStream is) {
        TapInfo tap = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("TAP_INFO")) {
                            tap = new TapInfo();
                        } else if (parser.getName().equals("vNet")) {
                            eventType = parser.next();
                            tap.setNet(Long.parseLong(parser.getText()));
                        } else if (parser.getName().equals("vMask")) {
                            eventType = parser.next();
                            tap.setMask(Long.parseLong(parser.getText()));
                        } else if (parser.getName().equals("vGW")) {
                            eventType = parser.next();
                            tap.setGW(Long.parseLong(parser.getText()));
                        } else if (parser.getName().equals("vDNS")) {
                            eventType = parser.next();
                            tap.setMainDNS(Long.parseLong(parser.getText()));
                        } else if (parser.getName().equals("sDNS")) {
                            eventType = parser.next();
                            tap.setSpareDNS(Long.parseLong(parser.getText()));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("TAP_INFO")) {
                            return tap;
                        }
                        break;

                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            LogTool.printStackTrace(e);
            return null;
        } catch (IOException e) {
            LogTool.printStackTrace(e);
            return null;
        }
        // Reached only when the document ends with no closing TAP_INFO tag.
        return null;
    }

    /**
     * Reads the first USER_INFO element. username, group_name and phone stay strings, while
     * password_level and en_chpwd go through Integer.parseInt, so they must fit in an int. For
     * <USER_INFO><username>a</username><password_level>2</password_level></USER_INFO> the result
     * has username a and password level 2, with the other fields never set.
     */
    public UserInfo parseUserInfo(InputStream is) {
        UserInfo user = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("USER_INFO")) {
                            user = new UserInfo();
                        } else if (parser.getName().equals("username")) {
                            eventType = parser.next();
                            user.setUsername(parser.getText());
                        } else if (parser.getName().equals("group_name")) {
                            eventType = parser.next();
                            user.setGroup_name(parser.getText());
                        } else if (parser.getName().equals("password_level")) {

                            eventType = parser.next();
                            // Unlike the long fields elsewhere, a value above 2147483647 here
                            // throws NumberFormatException.
                            user.setPassword_level(Integer.parseInt(parser.getText()));
                        } else if (parser.getName().equals("en_chpwd")) {
                            eventType = parser.next();
                            user.setEn_chpwd(Integer.parseInt(parser.getText()));
                        } else if (parser.getName().equals("phone")) {
                            eventType = parser.next();
                            user.setPhone(parser.getText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("USER_INFO")) {
                            // Returns on the closing tag, as parseTapInfo does; a USER_INFO that
                            // never closes leads to the null at the end.
                            return user;
                        }
                        break;

                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            LogTool.printStackTrace(e);
            return null;
        } catch (IOException e) {
            LogTool.printStackTrace(e);
            return null;
        }
        return null;
    }
}
