/*
 * Builds three int tables when the class initializes, each mapping an enum constant's ordinal to a
 * 1-based case number for a switch: $EnumSwitchMapping$0 for ContactStatus, $1 for PeerState and
 * $2 for InviteValidation. A switch looks up table[constant.ordinal()] and dispatches on the
 * number, where 0 means no listed case.
 */
package app.ui.contacts;

import model.ContactStatus;
import model.InviteValidation;
import model.PeerState;

// Ordinal-to-branch tables for switches over the contact enums; each entry first reads a static field of its enum.
public abstract class WhenMappings {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        // Sized from values().length, so any ordinal past the written indexes keeps 0; with three
        // constants the table is {1, 2, 3}.
        int[] statusMapping = new int[ContactStatus.values().length];
        // Each write has its own try, so a NoSuchFieldError from the enum read drops only that
        // entry, leaving it 0, while later entries are still written.
        try {
            Object companion = ContactStatus.Companion;
            statusMapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            Object companion = ContactStatus.Companion;
            statusMapping[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            Object companion = ContactStatus.Companion;
            statusMapping[2] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = statusMapping;
        // Same scheme for PeerState over four ordinals; e.g. ordinal 2 maps to case 3.
        int[] peerMapping = new int[PeerState.values().length];
        try {
            Object companion = PeerState.Companion;
            peerMapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            Object companion = PeerState.Companion;
            peerMapping[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            Object companion = PeerState.Companion;
            peerMapping[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            Object companion = PeerState.Companion;
            peerMapping[3] = 4;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$1 = peerMapping;
        // InviteValidation gets eleven entries, ordinals 0 to 10 mapping to 1 to 11; each guard
        // reads the Invalid constant rather than a companion.
        int[] validationMapping = new int[InviteValidation.values().length];
        try {
            InviteValidation invalid = InviteValidation.Invalid;
            validationMapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            InviteValidation invalid = InviteValidation.Invalid;
            validationMapping[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            InviteValidation invalid = InviteValidation.Invalid;
            validationMapping[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            InviteValidation invalid = InviteValidation.Invalid;
            validationMapping[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            InviteValidation invalid = InviteValidation.Invalid;
            validationMapping[4] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            InviteValidation invalid = InviteValidation.Invalid;
            validationMapping[5] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            InviteValidation invalid = InviteValidation.Invalid;
            validationMapping[6] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            InviteValidation invalid = InviteValidation.Invalid;
            validationMapping[7] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            InviteValidation invalid = InviteValidation.Invalid;
            validationMapping[8] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            InviteValidation invalid = InviteValidation.Invalid;
            validationMapping[9] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            InviteValidation invalid = InviteValidation.Invalid;
            validationMapping[10] = 11;
        } catch (NoSuchFieldError e) {}
        // Each static field is assigned only after its table is fully built, and class
        // initialization finishes before any switch can read them.
        $EnumSwitchMapping$2 = validationMapping;
    }
}
