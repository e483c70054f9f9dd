package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.CommandComboOption;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.TaskListEditor;

import org.w3c.dom.Element;

/**
 * Adds a task list editor to button, label, listener and timer tags. The expression options
 * offered depend on the tag name.
 */
public class TaskContainingTagEditor implements ITagEditorProvider
{
    /**
     * The value of each option is an expression string on a variable named event, paired with its
     * return type. These arrays are public, static and mutable, and shared by every editor.
     */
    public static CommandComboOption[] BUTTON_OPTIONS = new CommandComboOption[] {
        new CommandComboOption("Toggle State", //user friendly name
            "event.getSource().isSelected()", //value
            null, //existing value
            CommandComboOption.ReturnType.Boolean,  //return type
            null, //null for short descripton
            null), //hide short description initially
        new CommandComboOption("Button Name", //user friendly name
            "event.getActionCommand()", //value
            null, //existing value
            CommandComboOption.ReturnType.String,  //return type
            null, //null for short descripton
            null), //hide short description initially
        new CommandComboOption("Event Time", //user friendly name
            "event.getWhen()", //value
            null, //existing value
            CommandComboOption.ReturnType.Integer,  //return type
            null, //null for short descripton
            null) //hide short description initially
    };
    public static CommandComboOption[] LISTENER_OPTIONS = new CommandComboOption[] {
            new CommandComboOption("Received Bytes", //user friendly name 
                "event.getBytes()", //value 
                null, //existing value 
                CommandComboOption.ReturnType.ByteArray, //return type 
                null, //null for short descripton 
                null), //hide short description initially 
                new CommandComboOption("Received String", //user friendly name 
                    "event.getBytesAsString()", //value 
                    null, //existing value 
                    CommandComboOption.ReturnType.String, //return type 
                    null, //null for short descripton 
                    null), //hide short description initially 
                new CommandComboOption("Event Type", //user friendly name 
                    "event.getEventType()", //value 
                    null, //existing value 
                    CommandComboOption.ReturnType.Integer, //return type 
                    null, //null for short descripton 
                    null), //hide short description initially 
                new CommandComboOption("Is Connect Event", //user friendly name 
                    "event.isConnectEvent()", //value 
                    null, //existing value 
                    CommandComboOption.ReturnType.Boolean, //return type 
                    null, //null for short descripton 
                    null), //hide short description initially 
                new CommandComboOption("Is Message Event", //user friendly name 
                    "event.isMessageEvent()", //value 
                    null, //existing value 
                    CommandComboOption.ReturnType.Boolean, //return type 
                    null, //null for short descripton 
                    null), //hide short description initially 
                new CommandComboOption("Is Disconnect Event", //user friendly name 
                    "event.isDisconnectEvent()", //value 
                    null, //existing value 
                    CommandComboOption.ReturnType.Boolean, //return type 
                    null, //null for short descripton 
                    null), //hide short description initially 
                new CommandComboOption("Consume Event", //user friendly name 
                    "event.consume()", //value 
                    null, //existing value 
                    CommandComboOption.ReturnType.Void, //return type 
                    null, //null for short descripton 
                    null), //hide short description initially 
                new CommandComboOption("Is Event Consumed", //user friendly name 
                    "event.isConsumed()", //value 
                    null, //existing value 
                    CommandComboOption.ReturnType.Boolean, //return type 
                    null, //null for short descripton 
                    null), //hide short description initially 
    };
    public static CommandComboOption[] MOUSE_OPTIONS = new CommandComboOption[] {
        new CommandComboOption("Mouse X", //user friendly name
            "event.getX()", //value
            null, //existing value
            CommandComboOption.ReturnType.Integer,  //return type
            null, //null for short descripton
            null), //hide short description initially
        new CommandComboOption("Mouse Y", //user friendly name
            "event.getY()", //value
            null, //existing value
            CommandComboOption.ReturnType.Integer,  //return type
            null, //null for short descripton
            null), //hide short description initially
        new CommandComboOption("Mouse X (on screen)", //user friendly name
            "event.getXOnScreen()", //value
            null, //existing value
            CommandComboOption.ReturnType.Integer,  //return type
            null, //null for short descripton
            null), //hide short description initially
        new CommandComboOption("Mouse Y (on screen)", //user friendly name
            "event.getYOnScreen()", //value
            null, //existing value
            CommandComboOption.ReturnType.Integer,  //return type
            null, //null for short descripton
            null), //hide short description initially
        new CommandComboOption("Click Count", //user friendly name
            "event.getClickCount()", //value
            null, //existing value
            CommandComboOption.ReturnType.Integer,  //return type
            null, //null for short descripton
            null), //hide short description initially
    };
    
    public boolean addAttributesToEditor(IOGLMLEditor editor,
        ISelectionAcceptor target,
        ISelectionDropEvent event)
    {
        // Guards against adding a second task panel once a fixer under TaskListEditor.FIXER_ID is
        // registered.
        if (editor.isFixerRegistered(TaskListEditor.FIXER_ID))
        {
            return false;
        }
        // These defaults ("task", BUTTON_OPTIONS, no GPI) apply to any tag not matched below,
        // including when there is no existing element.
        String taskName = "task";
        boolean allowGPI = false;
        Element existing = editor.getExistingElement();
        CommandComboOption[] options = BUTTON_OPTIONS;
        // A timer gets its own options and the "timertask" element name. GPI is allowed only for
        // button and label.
        if ((existing != null) && "timer".equals(existing.getTagName()))
        {
            options = TimerTagEditor.TIMER_OPTIONS;
            taskName = "timertask";
        }
        else if ((existing != null) && "button".equals(existing.getTagName()))
        {
            // A button keeps the default options but enables GPI.
            options = BUTTON_OPTIONS;
            allowGPI = true;
        }
        else if ((existing != null) && "label".equals(existing.getTagName()))
        {
            options = MOUSE_OPTIONS;
            allowGPI = true;
        }
        else if ((existing != null) && "listener".equals(existing.getTagName()))
        {
            options = LISTENER_OPTIONS;
        }
        TaskListEditor taskEditor = new TaskListEditor(taskName, options, allowGPI);
        // existing may be null here. target must be non-null.
        taskEditor.init(target.getContext(), existing);
        AbstractOGLMLEditor.addParameter(editor.getComponentForCategory("Tag Attributes","Tag Tasks"), //editor 
            null, //label
            taskEditor.getComponent(), //component
            true, //offer layout override 
            true); //offer validation override
        // The task editor itself acts as the replacement fixer.
        editor.addReplacementFixer(taskEditor);
        // Always returns false, even after the panel and fixer have been added.
        return false;
    }

    /**
     * "timer" is not accepted here, although addAttributesToEditor handles it.
     */
    public boolean canEdit(IOGLMLEditor editor,
        ISelectionAcceptor target,
        ISelectionDropEvent event)
    {
        // editor must be non-null.
        Element existing = editor.getExistingElement();
        if (existing != null)
        {
            if ("button".equals(existing.getTagName()))
            {
                return true;
            }
            if ("label".equals(existing.getTagName()))
            {
                return true;
            }
            if ("listener".equals(existing.getTagName()))
            {
                return true;
            }
        }
        return false;
    }
}
