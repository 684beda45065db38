/*
 * Gives each subclass instance its own Link, so it can sit in a LinkList.
 */
package unnamed;

public abstract class Node {

  private final Link link = new Link(this);

  Link linkOf() {
    return this.link;
  }

}
