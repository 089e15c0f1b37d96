/*
 * Builds a string one character at a time through chained calls, each appending a fixed character
 * to a private buffer and returning the same instance, while generate() reads the result. The
 * buffer starts empty and is never cleared, so one instance keeps growing across calls and chains;
 * for example new Generator().a()._1().dash().generate() returns "a1-".
 */
package com.velralio.smartprint.easyconnection.auth;

public class Generator {

    /**
     * Accumulated text; each append creates a new String because Java strings are immutable, so a
     * chain of n calls copies O(n²) characters in total. No method is synchronized, so calls from
     * several threads on one instance can lose or mix characters.
     */
    private String _str = "";

    /**
     * Returns the text so far without resetting it; calling it twice with appends in between gives
     * the longer string the second time, and before any append it returns the empty string. final
     * keeps subclasses from changing it.
     */
    public final String generate() {
        return _str;
    }

    /**
     * The lower-case letters a through z each append their own name, so in this block the method
     * name equals the appended character.
     */
    public Generator a() {
        this._str += "a";
        return this;
    }

    public Generator b() {
        this._str += "b";
        return this;
    }

    public Generator c() {
        this._str += "c";
        return this;
    }

    public Generator d() {
        this._str += "d";
        return this;
    }

    public Generator e() {
        this._str += "e";
        return this;
    }

    public Generator f() {
        this._str += "f";
        return this;
    }

    public Generator g() {
        this._str += "g";
        return this;
    }

    public Generator h() {
        this._str += "h";
        return this;
    }

    public Generator i() {
        this._str += "i";
        return this;
    }

    public Generator j() {
        this._str += "j";
        return this;
    }

    public Generator k() {
        this._str += "k";
        return this;
    }

    public Generator l() {
        this._str += "l";
        return this;
    }

    public Generator m() {
        this._str += "m";
        return this;
    }

    public Generator n() {
        this._str += "n";
        return this;
    }

    public Generator o() {
        this._str += "o";
        return this;
    }

    public Generator p() {
        this._str += "p";
        return this;
    }

    public Generator q() {
        this._str += "q";
        return this;
    }

    public Generator r() {
        this._str += "r";
        return this;
    }

    public Generator s() {
        this._str += "s";
        return this;
    }

    public Generator t() {
        this._str += "t";
        return this;
    }

    public Generator u() {
        this._str += "u";
        return this;
    }

    public Generator v() {
        this._str += "v";
        return this;
    }

    public Generator w() {
        this._str += "w";
        return this;
    }

    public Generator x() {
        this._str += "x";
        return this;
    }

    public Generator y() {
        this._str += "y";
        return this;
    }

    public Generator z() {
        this._str += "z";
        return this;
    }

    /**
     * The upper-case letters follow the same one-to-one pattern; Java method names are
     * case-sensitive, so A() and a() are distinct methods.
     */
    public Generator A() {
        this._str += "A";
        return this;
    }

    public Generator B() {
        this._str += "B";
        return this;
    }

    public Generator C() {
        this._str += "C";
        return this;
    }

    public Generator D() {
        this._str += "D";
        return this;
    }

    public Generator E() {
        this._str += "E";
        return this;
    }

    public Generator F() {
        this._str += "F";
        return this;
    }

    public Generator G() {
        this._str += "G";
        return this;
    }

    public Generator H() {
        this._str += "H";
        return this;
    }

    public Generator I() {
        this._str += "I";
        return this;
    }

    public Generator J() {
        this._str += "J";
        return this;
    }

    public Generator K() {
        this._str += "K";
        return this;
    }

    public Generator L() {
        this._str += "L";
        return this;
    }

    public Generator M() {
        this._str += "M";
        return this;
    }

    public Generator N() {
        this._str += "N";
        return this;
    }

    public Generator O() {
        this._str += "O";
        return this;
    }

    public Generator P() {
        this._str += "P";
        return this;
    }

    public Generator Q() {
        this._str += "Q";
        return this;
    }

    public Generator R() {
        this._str += "R";
        return this;
    }

    public Generator S() {
        this._str += "S";
        return this;
    }

    public Generator T() {
        this._str += "T";
        return this;
    }

    public Generator U() {
        this._str += "U";
        return this;
    }

    public Generator V() {
        this._str += "V";
        return this;
    }

    public Generator W() {
        this._str += "W";
        return this;
    }

    public Generator X() {
        this._str += "X";
        return this;
    }

    public Generator Y() {
        this._str += "Y";
        return this;
    }

    public Generator Z() {
        this._str += "Z";
        return this;
    }

    /**
     * The digit methods need a leading underscore because a Java identifier cannot start with a
     * digit; _0() appends "0" without the underscore.
     */
    public Generator _0() {
        this._str += "0";
        return this;
    }

    public Generator _1() {
        this._str += "1";
        return this;
    }

    public Generator _2() {
        this._str += "2";
        return this;
    }

    public Generator _3() {
        this._str += "3";
        return this;
    }

    public Generator _4() {
        this._str += "4";
        return this;
    }

    public Generator _5() {
        this._str += "5";
        return this;
    }

    public Generator _6() {
        this._str += "6";
        return this;
    }

    public Generator _7() {
        this._str += "7";
        return this;
    }

    public Generator _8() {
        this._str += "8";
        return this;
    }

    public Generator _9() {
        this._str += "9";
        return this;
    }

    public Generator space() {
        this._str += " ";
        return this;
    }

    public Generator point() {
        this._str += ".";
        return this;
    }

    /**
     * Appends the char '-' rather than a String; String += char converts it, so the result is the
     * same single character.
     */
    public Generator dash() {
        this._str += '-';
        return this;
    }

    public Generator comma() {
        this._str += ",";
        return this;
    }

    public Generator semicolon() {
        this._str += ";";
        return this;
    }

    public Generator colon() {
        this._str += ":";
        return this;
    }

    /**
     * Appends one double-quote character, written \" in the literal.
     */
    public Generator apostrophe() {
        this._str += "\"";
        return this;
    }

    /**
     * Appends one single-quote character, which needs no escape inside a double-quoted literal.
     */
    public Generator quotation() {
        this._str += "'";
        return this;
    }

    public Generator plus() {
        this._str += "+";
        return this;
    }

    /**
     * equals() with no parameters does not override Object.equals(Object), so equality checks on
     * Generator still compare identity.
     */
    public Generator equals() {
        this._str += "=";
        return this;
    }

    /**
     * The paired methods for parentheses, braces and brackets each append one character and do
     * nothing to keep pairs balanced; for example parenLeft().generate() returns "(".
     */
    public Generator parenLeft() {
        this._str += "(";
        return this;
    }

    public Generator parenRight() {
        this._str += ")";
        return this;
    }

    public Generator asterisk() {
        this._str += "*";
        return this;
    }

    public Generator ampersand() {
        this._str += "&";
        return this;
    }

    public Generator caret() {
        this._str += "^";
        return this;
    }

    public Generator percent() {
        this._str += "%";
        return this;
    }

    /**
     * $ is a legal Java identifier, so this method is named by the character itself.
     */
    public Generator $() {
        this._str += "$";
        return this;
    }

    public Generator pound() {
        this._str += "#";
        return this;
    }

    public Generator at() {
        this._str += "@";
        return this;
    }

    public Generator exclamation() {
        // Like dash(), appends a char literal that += turns into a one-character string.
        this._str += '!';
        return this;
    }

    public Generator backSlash() {
        // The literal "\\" is one backslash character, so the string grows by one.
        this._str += "\\";
        return this;
    }

    public Generator slash() {
        this._str += "/";
        return this;
    }

    public Generator curlyLeft() {
        this._str += "{";
        return this;
    }

    public Generator curlyRight() {
        this._str += "}";
        return this;
    }

    public Generator bracketLeft() {
        this._str += "[";
        return this;
    }

    public Generator bracketRight() {
        this._str += "]";
        return this;
    }

    public Generator bar() {
        this._str += "|";
        return this;
    }

    public Generator lessThan() {
        this._str += "<";
        return this;
    }

    public Generator greaterThan() {
        this._str += ">";
        return this;
    }

    /**
     * Appends "_"; unlike the digit methods, where the underscore is only part of the name, here
     * it is the character added.
     */
    public Generator underscore() {
        this._str += "_";
        return this;
    }
}
