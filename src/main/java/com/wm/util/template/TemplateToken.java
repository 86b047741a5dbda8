package com.wm.util.template;

import com.wm.util.List;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A node of a parsed template: literal text, or a %keyword args% tag with the tokens it encloses.
 * The root token of a template holds the top-level tokens. Rendering writes the token's output
 * for the data of the given context.
 */
public class TemplateToken {

    /** The keyword of the tag, or null for text and the root. */
    final String keyword;
    /** What follows the keyword inside the tag. */
    final String args;
    final ArrayList children = new ArrayList();
    /** While parsing: the args of the tag that ended the last block. */
    String lastArgs;

    TemplateToken(String keyword, String args) {
        this.keyword = keyword;
        this.args = args == null ? "" : args.trim();
    }

    /** The tokens this one encloses, in template order. */
    public List getChildren() {
        List l = new List();
        for (int i = 0; i < this.children.size(); i++)
            l.addElement(this.children.get(i));
        return l;
    }

    void add(TemplateToken t) {
        this.children.add(t);
    }

    /** Writes the enclosed tokens. Subclasses write their own output. */
    void render(TemplateContext ctx) throws IOException {
        renderChildren(ctx, this.children);
    }

    static void renderChildren(TemplateContext ctx, java.util.List tokens) throws IOException {
        for (int i = 0; i < tokens.size(); i++)
            ((TemplateToken) tokens.get(i)).render(ctx);
    }
}
