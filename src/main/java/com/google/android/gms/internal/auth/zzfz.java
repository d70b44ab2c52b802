package com.google.android.gms.internal.auth;

final class zzfz {

    private zzfz() {
    }

    /** Appends one field on a new line, indented; a nested field set prints as a group in braces. */
    static void zzb(StringBuilder sb, int indent, String name, Object value) {
        String pad = " ".repeat(indent);
        sb.append('\n').append(pad).append(name);
        // A zzha value prints its own fields through zzg two spaces deeper, with the closing brace
        // back at this indent.
        if (value instanceof zzha) {
            sb.append(" {");
            ((zzha) value).zzg(sb, indent + 2);
            sb.append('\n').append(pad).append('}');
        } else {
            sb.append(": ").append(value);
        }
    }
}
