package com.wellaza.license;

/**
 * @brief The token element.
 *
 */
class Token implements Cloneable
{
    public int type;
    public Object value;

    public Token copy(){
        Token tmp;
        try {
            tmp = (Token) super.clone();
        } catch (CloneNotSupportedException e) {
            tmp = new Token();
        }
        tmp.type = this.type;
        if (this.type == TokenType.IDENL.getValue() || this.type == TokenType.STRINGL.getValue()) {
            tmp.value = ((byte[])(this.value)).clone();
        } else if (this.type == TokenType.INTL.getValue()) {
            assert(this.value instanceof Integer);
            tmp.value = this.value;
        }
        return tmp;
    }

    @Override
    public Object clone(){
        return copy();
    }
}
