/*
 * Password field that always renders a fixed mask instead of the stored value.
 */
package be.belvino.form;

import org.jdom.Element;

class PasswordComponent extends TextComponent {
    PasswordComponent(RootComponent root, final Element element) {
        super(root, element);
    }

    @Override
    protected Element toStylesheet() {
        return new Element("span").setText("****");
    }

    @Override
    protected Element toStylesheet(String path) {
        // The path is ignored, so the stored value never reaches the output.
        return toStylesheet();
    }
}
