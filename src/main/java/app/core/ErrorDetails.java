/*
 * Value holder for an error detail string. Two instances are equal when their details match
 * through AttrResolver.areEqual; the hash comes from the detail, and the text form is
 * Error(detail=...).
 */
package app.core;

public final class ErrorDetails extends AttrResolver {
    
    public String detail;
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (!(obj instanceof ErrorDetails)) {
            return false;
        }
        
        ErrorDetails other = (ErrorDetails) obj;
        
        if (!AttrResolver.areEqual(detail, other.detail)) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {
        return detail.hashCode();
    }
    
    @Override
    public String toString() {
        return Strings.concat("Error(detail=", detail, ")");
    }

    public ErrorDetails() {
        super(0);
    }
}
