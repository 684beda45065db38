/*
 * Queue node owned by one Node. The list field records which LinkList holds it, and LinkList
 * refuses to insert a link whose list is set.
 */
package unnamed;

final class Link {

  private final Node owner;

  protected LinkList list;

  Link(Node owner) {
    this.owner = owner;
  }

  public final DataEndpoint asEndpoint() {
    return (DataEndpoint) owner;
  }

  public final Slot asSlot() {
    return (Slot) owner;
  }

  public final LinkList getList() {
    return this.list;
  }

}
