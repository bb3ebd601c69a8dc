/*
 * Sets and gets a Config parameter set on a component.
 */
package com.jieli.jlAI.interfaces;

public interface ParamConfigAction {
    void setParams(Config config);

    Config getParams();
}
