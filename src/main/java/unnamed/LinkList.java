/*
 * Ordered queue of Link objects backed by a Vector. Each link's list field records its membership,
 * so an insert rejects a link already held by any list. contains checks only that field and does
 * not scan the Vector.
 */
package unnamed;

import java.util.Vector;

public final class LinkList {

  private Vector items = new Vector();

  protected LinkList() {}

  final boolean isEmpty() {
    return items.isEmpty();
  }

  final boolean insertFirst(Link link) {

    if ((link == null) || (link.list != null)) {
      return false;
    }

    boolean success = false;

    try {
      items.insertElementAt(link, 0x00);
      success = true;
    } catch (Exception e) {
      success = false;
    }

    if (success) {
      // Membership is recorded only after the Vector accepted the link, so a failed insert leaves
      // the link free to join a list later.
      link.list = this;
    }

    return success;
  }

  final boolean append(Link link) {

    if ((link == null) || (link.list != null)) {
      return false;
    }

    boolean success = false;

    try {
      items.addElement(link);
      success = true;
    } catch (Exception e) {
      success = false;
    }

    if (success) {
      link.list = this;
    }

    return success;
  }

  final Link pollFirst() {

    if (items.isEmpty()) {
      return null;
    }

    Link link = (Link) items.firstElement();

    items.removeElementAt(0x00);

    link.list = null;

    return link;
  }

  final Link peekFirst() {
    return (items.isEmpty()) ? null : (Link) items.firstElement();
  }

  final boolean removeFirst() {
    return (pollFirst() != null);
  }

  final boolean contains(Link link) {
    return link.list == this;
  }

  final boolean remove(Link link) {

    // Only links this list holds are removed; any other link returns false and the Vector is left
    // untouched.
    if ((link == null) || (link.list != this)) {
      return false;
    }

    items.removeElement(link);

    link.list = null;

    return true;
  }

}
