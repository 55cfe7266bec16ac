package com.jaltatia.oceanareferenceclient.utils.view;

/**
 * getElementReferences runs before attachEventHandlers, because handlers need the elements.
 */
public interface ViewHandler {

    //This method will initialize references to UI elements once the view has been created.
    public void getElementReferences();

    //This method will initialize event handlers once the UI elements are available
    public void attachEventHandlers();
}
